/*
 * Stand-in for the Flutter engine (a host program, not rebuilt here): the messenger keeps each
 * channel that the app registers a handler on, by name, so that the side playing Dart can hand it
 * calls, and it passes every call that the app makes back to Dart to one listener, which prints it
 * unless the Dart side sets another.
 */
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
    /** The Dart side: hears each call that the app makes on a channel. */
    public interface DartListener {
        void onCall(String channel, String method, Object arguments);
    }

    public final Map<String, MethodChannel> channels = new ConcurrentHashMap<>();

    public volatile DartListener dart =
            (channel, method, arguments) -> System.out.println("<- " + channel + " " + method + " " + arguments);
}
