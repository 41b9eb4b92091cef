/*
 * Drives MainActivity's scale channel the way Dart would, against a USB serial adapter registered
 * with the shadowed USB manager, and listens to what the app sends back toward Dart. Calls go
 * straight to the channel's handler with a Result that stores success values, error codes or a
 * not-implemented marker, and the test pumps the main looper until an answer appears. Connect,
 * weight frames, zero, tare, disconnect, slot filtering, the busy flag and the watchdog are each
 * checked through the adapter's received bytes and the heard messages. DisplayController holds
 * static state, so detach resets it after every test.
 */
package scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbConstants;
import android.os.Looper;

import app.display.DisplayController;

import com.example.scaler.AclasScaler;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import start.devices.StartUsbConnection;
import start.devices.StartUsbManager;
import start.devices.UsbPeripheral;
import sts.freshmarket.MainActivity;

/** The scale SDK over the USB serial adapter stand-in, driven through the scale channel as Dart would. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {StartUsbConnection.class, StartUsbManager.class})
public class AclasUsbScaleTest {
    // The frames expected on the adapter for zero and tare, kept as hex so they can be searched
    // for in received().
    static final String ZERO = "AB0001E2408003000000000051", TARE = "AB0001E2408004000000000052";
    MainActivity activity;
    UsbPeripheral adapter;
    // A copy-on-write list, because the scaler reports from its own threads while the test thread
    // reads the list.
    final List<String> heard = new CopyOnWriteArrayList<>();

    @Before
    public void attach() {
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // Every message the app sends toward Dart is stored as method plus the arguments' string
        // form, which the tests then search by substring.
        activity.getFlutterEngine().dartExecutor.binaryMessenger.dart = (ch, method, args) -> heard.add(method + " " + args);
        int bulk = UsbConstants.USB_ENDPOINT_XFER_BULK;
        // The adapter has a bulk IN endpoint at address 3 and a bulk OUT endpoint at 4.
        adapter = new UsbPeripheral("adapter", UsbPeripheral.device("/dev/bus/usb/001/004", 1155, 22336, "Stand-in",
                "USB Serial Adapter", "ADP0001", UsbConstants.USB_CLASS_CDC_DATA,
                UsbPeripheral.endpoint(UsbConstants.USB_DIR_IN | 3, bulk), UsbPeripheral.endpoint(4, bulk)));
        adapter.plugged = true;
        // The device is registered with permission already granted, so opening it needs no
        // permission request.
        shadowOf(activity.usbManager).addOrUpdateUsbDevice(adapter.device, true);
    }

    @After
    public void detach() {
        // DisplayController keeps the scaler, the active screen and the busy flag in static fields
        // that outlive the activity, so each test disconnects and resets them to leave the next
        // test a clean start.
        if (DisplayController.scaler != null) DisplayController.scaler.AclasDisconnect();
        DisplayController.scaler = null;
        DisplayController.activeScreenId = -1;
        DisplayController.busy.set(false);
    }

    Object call(String method, Object... keysAndValues) {
        Map<String, Object> args = new HashMap<>();
        // Arguments come as key, value pairs; an odd count fails on the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        AtomicReference<Object> answer = new AtomicReference<>();
        MethodChannel.Result result = new MethodChannel.Result() {
            public void success(Object value) { answer.set(value); }
            // An error stores only its code, so tests compare error codes just as they compare
            // success values.
            public void error(String code, String message, Object details) { answer.set(code); }
            public void notImplemented() { answer.set("not implemented"); }
        };
        activity.scaleChannel.handler.onMethodCall(new MethodCall(method, args), result);
        // Polls up to 250 times with 20 ms idles, about 5 seconds, and returns null if no answer
        // came.
        for (int i = 0; i < 250 && answer.get() == null; i++) idle(20);
        return answer.get();
    }

    // Idles the main looper before and after the sleep, so work that other threads post during the
    // sleep runs before returning.
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idle();
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static byte[] hex(String h) {
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    // Counts heard messages that contain text; a message that contains it twice still counts once.
    long count(String text) {
        return heard.stream().filter(s -> s.contains(text)).count();
    }

    // Waits up to 300 rounds of 20 ms for text to appear in at least times messages, and fails
    // with every heard message listed.
    void await(String text, long times) {
        for (int i = 0; i < 300; i++) {
            if (count(text) >= times) return;
            idle(20);
        }
        fail("Dart never heard " + text + " x" + times + ": " + heard);
    }

    String received() {
        // Locks the adapter's buffer while copying it, since writes can arrive from another thread
        // meanwhile.
        synchronized (adapter.received) {
            return AclasScaler.bytesToHexString(adapter.received.toByteArray(), adapter.received.size());
        }
    }

    void connect() {
        assertEquals(true, call("connectAclas", "type", "usb", "index", 0, "slot", 1));
        await("status=Connected", 1);
        // the ID read that follows a connect holds the controller lock, which halting does not wait for
        for (int i = 0; i < 100 && !received().contains("AB0001E2408006"); i++) idle(20);
        // A further 100 ms of idling gives the ID read time to finish before the test sends its
        // own commands.
        idle(100);
    }

    @Test
    public void getAclasUsbDevicesListsTheAdapterTheSdkCanOpen() {
        assertEquals(List.of(Integer.toHexString(1155) + Integer.toHexString(22336) + "/dev/bus/usb/001/004"),
                call("getAclasUsbDevices", "slot", 1));
    }

    @Test
    public void connectAclasUsbReportsConnectedAndEachWeightWithItsSlot() {
        connect();
        // Once the connect has finished, the busy flag is clear again.
        assertFalse(DisplayController.busy.get());
        adapter.send(hex("AB0001E240800101030004D229"));
        adapter.send(hex("AB0001E240800100030001F447"));
        await("onAclasData", 2);
        // The check wants exactly one stable reading, one 1.234 and one 0.500 weight, both in kg,
        // and slot=1 on at least three messages, one more than the two weight reports alone.
        assertTrue(heard.toString(), count("isStable=true") == 1 && count("weight=1.234") == 1
                && count("weight=0.500") == 1 && count("unit=kg") == 2 && count("slot=1") >= 3);
    }

    @Test
    public void zeroSendsTheZeroFrameToTheAdapter() {
        connect();
        assertEquals(true, call("zero", "slot", 1));
        // Commands reach the adapter from another thread, so the test polls its bytes for up to
        // 100 rounds.
        for (int i = 0; i < 100 && !received().contains(ZERO); i++) idle(20);
        assertTrue(received(), received().contains(ZERO));
    }

    @Test
    public void tareSendsTheTareFrameToTheAdapter() {
        connect();
        assertEquals(true, call("tare", "slot", 1));
        for (int i = 0; i < 100 && !received().contains(TARE); i++) idle(20);
        assertTrue(received(), received().contains(TARE));
    }

    @Test
    public void disconnectStopsTheSlotsScale() {
        connect();
        assertEquals(true, call("disconnect", "slot", 1));
        await("status=Disconnected", 1);
    }

    @Test
    public void zeroFromAnotherSlotDoesNotReachTheActiveSlotsScale() {
        connect();
        // The scale was connected on slot 1, so a zero for slot 2 is answered true, yet no zero
        // frame reaches the adapter within 500 ms.
        assertEquals(true, call("zero", "slot", 2));
        idle(500);
        assertFalse(received(), received().contains(ZERO));
    }

    @Test
    public void aConnectWhileOneIsUnderWayStartsNothing() {
        // With busy already set, connectAclas still answers true but creates no scaler and reports
        // no status.
        DisplayController.busy.set(true);
        assertEquals(true, call("connectAclas", "type", "usb", "index", 0, "slot", 1));
        idle(800);
        assertNull(DisplayController.scaler);
        assertEquals(0, count("onAclasStatus"));
    }

    @Test
    public void theWatchdogReconnectsASilentScaleTwiceThenReportsItUnpowered() {
        connect();
        DisplayController controller = activity.getHandler(1);
        for (int reconnects = 1; reconnects <= 3; reconnects++) {
            // Each round backdates the controller's timestamp by 9000 ms so the scale looks
            // silent, then advances the main looper 6 seconds so the watchdog check runs.
            controller.timestamp = System.currentTimeMillis() - 9000;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            // The first two rounds reconnect, bringing the Connected count to 2 and then 3; the
            // third round reports the scale unpowered instead.
            if (reconnects < 3) await("status=Connected", reconnects + 1);
        }
        await("error=Scale physically disconnected or unpowered.", 1);
        idle(1500);
        // After another 1.5 seconds Connected has still been heard only 3 times, so no reconnect
        // followed the error.
        assertEquals(3, count("status=Connected"));
    }
}
