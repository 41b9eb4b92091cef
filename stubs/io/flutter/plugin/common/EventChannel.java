/*
 * Stand-in for the Flutter engine's EventChannel: only the stream handler and the event sink that
 * the app's code implements and calls.
 */
package io.flutter.plugin.common;

public class EventChannel {
    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);
    }
}
