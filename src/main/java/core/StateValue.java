package core;

/** A state handed to a ValueConsumer. */
public class StateValue {
}
