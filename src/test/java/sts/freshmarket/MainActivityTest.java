/*
 * Checks that creating MainActivity registers a handler on each of six method channels, each a
 * PluginCallHandler with its own id from 0 to 5. The stub FlutterActivity calls
 * configureFlutterEngine during onCreate, and the stub MethodChannel puts itself into the
 * messenger's channels map when a handler is set, so that map is what the test reads.
 */
package sts.freshmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.display.PluginCallHandler;
import io.flutter.plugin.common.MethodChannel;
import java.util.Map;
import java.util.TreeMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void onCreateRegistersTheSixChannelsWithTheirHandlerIds() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();

        Map<String, Integer> ids = new TreeMap<>();
        for (Map.Entry<String, MethodChannel> e : activity.getFlutterEngine().dartExecutor.binaryMessenger.channels.entrySet()) {
            // A handler that is not a PluginCallHandler throws ClassCastException here, failing
            // the test.
            ids.put(e.getKey(), ((PluginCallHandler) e.getValue().handler).getId());
        }
        // Both maps are sorted by name so a failure message lists them in the same order; equality
        // itself ignores order.
        Map<String, Integer> expected = new TreeMap<>(Map.of(
                "com.sts.freshmarket/display", 0,
                "com.sts.freshmarket/usb_printer", 1,
                "com.sts.freshmarket/zcs_printer", 2,
                "com.sts.freshmarket/usb_scale", 3,
                "com.sts.freshmarket/system", 4,
                "sts.freshmarket/beep", 5));
        assertEquals(expected, ids);
        // These fields are filled during onCreate alongside the channel registration.
        assertTrue(activity.usbManager != null && activity.scaleChannel != null && activity.displayChannel != null);
    }
}
