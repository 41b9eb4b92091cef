/*
 * Stand-in for the audio player plugin's R8-renamed wrapped player: `j` is its release mode, k()
 * stops it (playing ends and the position goes back to the start), and `b` is its event handler,
 * whose b(event, values) sends {"event": event, ...values} to the Dart side's event sink.
 */
package e5;

import d5.h_2;

import io.flutter.plugin.common.EventChannel;

import java.util.HashMap;
import java.util.Map;

public class m_2 {
    public static final class Events {
        public EventChannel.EventSink sink;

        public void b(String event, Map<String, Object> values) {
            if (sink == null) {
                return;
            }
            Map<String, Object> message = new HashMap<>(values);
            message.put("event", event);
            sink.success(message);
        }
    }

    public final Events b = new Events();
    public h_2 j = h_2.RELEASE;
    public boolean playing;
    public int position;

    public void k() {
        playing = false;
        position = 0;
    }
}
