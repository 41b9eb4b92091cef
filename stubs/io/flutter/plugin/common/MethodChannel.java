/*
 * Stand-in for the Flutter engine's MethodChannel: setMethodCallHandler registers the handler with
 * the messenger under the channel's name, and invokeMethod hands the call to the Dart side.
 */
package io.flutter.plugin.common;

public class MethodChannel {
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public final BinaryMessenger messenger;
    public final String name;
    public volatile MethodCallHandler handler;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        this.handler = handler;
        messenger.channels.put(name, this);
    }

    public void invokeMethod(String method, Object arguments) {
        messenger.dart.onCall(name, method, arguments);
    }
}
