/*
 * Checks that SharedProfileHelper is a single instance whose shared executor runs tasks on one
 * background thread, that onResultReceived logs result codes by name under the ProfileInstaller
 * tag, and that b follows SystemClock.elapsedRealtime.
 */
package app.profile;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.util.Log;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SharedProfileHelperTest {
    @Test
    public void oneInstanceOneBackgroundExecutorNamedCodesAndClock() throws Exception {
        SharedProfileHelper helper = SharedProfileHelper.getInstance();
        assertSame(helper, SharedProfileHelper.getInstance());
        Callable<Thread> current = Thread::currentThread;
        // Submitting Thread::currentThread reveals the executor's worker; a getInstance call
        // between two submissions must not bring in a new thread.
        Thread first = SharedProfileHelper.executor.submit(current).get();
        SharedProfileHelper.getInstance();
        assertSame(first, SharedProfileHelper.executor.submit(current).get());
        assertNotSame(Thread.currentThread(), first);

        // Code 1 logs at debug level with no throwable, while code 7 logs at error level and
        // carries the exception passed in.
        helper.onResultReceived(1, null);
        helper.onResultReceived(7, new java.io.IOException("disk"));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ProfileInstaller");
        assertEquals("RESULT_INSTALL_SUCCESS", logs.get(0).msg);
        assertEquals(Log.DEBUG, logs.get(0).type);
        assertEquals("RESULT_IO_EXCEPTION", logs.get(1).msg);
        assertEquals(Log.ERROR, logs.get(1).type);
        assertEquals("disk", logs.get(1).throwable.getMessage());

        long start = helper.b();
        // b reads the clock Robolectric controls, so moving that clock by 1500 ms moves b by the
        // same 1500.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        assertEquals(start + 1500, helper.b());
        assertEquals(SystemClock.elapsedRealtime(), helper.b());
    }
}
