/*
 * Bridges a Flutter event channel: it keeps the sink while a listener is attached and posts
 * outgoing events to the main looper as MethodTask runnables.
 */
package camera.stream;

import tasks.MethodTask;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.EventChannel;

import java.util.Map;

public final class EventStreamHandler implements EventChannel.StreamHandler {
    /**
     * Null before onListen and after onCancel.
     */
    public EventChannel.EventSink eventSink;

    @Override
    public void onCancel(Object arguments) {
        eventSink = null;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        eventSink = events;
    }

    // Delivers the event on the main thread
    public void sendEvent(Map data) {
        new Handler(Looper.getMainLooper())
                .post(new MethodTask(10, this, data));
    }
}
