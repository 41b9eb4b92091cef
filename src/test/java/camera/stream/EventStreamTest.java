/*
 * Checks that EventStreamHandler passes events sent from any thread to the sink given in onListen
 * by posting them to the main looper, and that an event still queued when onCancel runs is not
 * delivered.
 */
package camera.stream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class EventStreamTest {
    @Test
    public void eventsReachTheListeningSinkOnTheMainThread() throws Exception {
        List<Object> events = new ArrayList<>();
        List<Thread> threads = new ArrayList<>();
        EventStreamHandler handler = new EventStreamHandler();
        handler.onListen(null, event -> {
            events.add(event);
            threads.add(Thread.currentThread());
        });
        // Sending from a worker and joining it leaves the event queued on the main looper, so
        // nothing has arrived until the looper is idled.
        Thread worker = new Thread(() -> handler.sendEvent(Collections.singletonMap("name", "barcode")));
        worker.start();
        worker.join();
        assertTrue(events.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(Collections.singletonMap("name", "barcode")), events);
        assertEquals(Looper.getMainLooper().getThread(), threads.get(0));

        // This event is posted before onCancel but would run after it; the count staying at 1
        // shows the cancelled sink receives nothing more.
        handler.sendEvent(Collections.singletonMap("name", "late"));
        handler.onCancel(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.size());
    }
}
