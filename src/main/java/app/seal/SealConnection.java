package app.seal;

/** The connection of the electronic seal SDK. */
public class SealConnection {
}
