/*
 * Robolectric tests for the USB printer method channel, run from a started Console with the USB
 * manager, connection and device classes shadowed. start() boots the console and takes the
 * peripheral registered under "printer". answer returns a finished result directly, and call
 * returns the raw Console.Answer after a settle so that a request still waiting on a permission
 * answer can be observed. The cases cover listing devices, finding the printer by each
 * identification method, the permission timeout, and writing bytes and disconnecting.
 */
package app.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import start.Console;
import start.devices.StartUsbConnection;
import start.devices.StartUsbDevice;
import start.devices.StartUsbManager;
import start.devices.UsbPeripheral;

/** Jobs 12 to 15: the USB printer channel, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {StartUsbManager.class, StartUsbConnection.class, StartUsbDevice.class})
public class UsbPrinterTest {
    static final String PRINTER = "com.sts.freshmarket/usb_printer";
    final Console console = new Console();
    UsbPeripheral printer;

    @Before
    public void start() throws Exception {
        console.start();
        // The test peripheral whose device the printer channel should find, and which records the
        // bytes written to it.
        printer = console.devices.usbDevices.get("printer");
    }

    // Console.settle with 5000 can leave the answer unfinished; the timeout case relies on this to
    // check connect.done.
    Console.Answer call(String method, Map<String, Object> arguments) throws InterruptedException {
        Console.Answer answer = console.call(PRINTER, method, arguments);
        console.settle(answer, 5000);
        return answer;
    }

    Object answer(String method, Map<String, Object> arguments) throws InterruptedException {
        return console.answer(PRINTER, method, arguments);
    }

    @Test
    public void getUsbDevicesListsEveryAttachedDevice() throws Exception {
        List<?> devices = (List<?>) answer("getUsbDevices", null);
        // Three devices are attached, and the printer is found among them by vendor id 1046, not
        // by position.
        assertEquals(3, devices.size());
        Map<?, ?> first = (Map<?, ?>) devices.stream().filter(d -> ((Map<?, ?>) d).get("vendorId").equals(1046)).findFirst().get();
        assertEquals("USB Receipt Printer", first.get("name"));
        assertEquals(20497, first.get("productId"));
        assertEquals("/dev/bus/usb/001/002", first.get("deviceName"));
        assertEquals(printer.device.getDeviceId(), first.get("deviceId"));
    }

    @Test
    public void connectFindsThePrinterByEachIdentificationAndTheDeviceIdFallback() throws Exception {
        // Grants the printer's permission before any connect, so each connect can complete.
        console.devices.answer(printer, true);
        Map<String, Object> ids = Map.of("deviceName", "/dev/bus/usb/001/002", "serialNumber", "PRN0001",
                "name", "USB Receipt Printer", "vendorId", 1046, "productId", 20497);
        // Each identification method from 0 to 3, given the full set of identifiers, finds the
        // printer and leaves a connection open.
        for (int method = 0; method <= 3; method++) {
            Map<String, Object> args = new HashMap<>(ids);
            args.put("identificationMethod", method);
            assertEquals("method " + method, true, answer("connect", args));
            assertNotNull(console.activity.getPrinterConnection());
        }
        // Method 3 with an empty name still connects, through the deviceId fallback.
        assertEquals(true, answer("connect", Map.of("identificationMethod", 3, "name", "", "deviceId", printer.device.getDeviceId())));
        // Neither the serial "NONE" nor deviceId 0 matches, so connect answers DEVICE_NOT_FOUND.
        assertEquals("DEVICE_NOT_FOUND", answer("connect", Map.of("identificationMethod", 2, "serialNumber", "NONE", "deviceId", 0)));
    }

    @Test
    public void anUnansweredPermissionRequestTimesOutOnceAndALateAnswerIsIgnored() throws Exception {
        Console.Answer connect = call("connect", Map.of("identificationMethod", 1, "deviceName", "/dev/bus/usb/001/002"));
        // With no permission answer yet, the connect request stays open.
        assertFalse(connect.done);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // After 2500 ms on the main looper, the request is answered once with
        // NO_PERMISSION_DIALOG.
        assertEquals("NO_PERMISSION_DIALOG", connect.code);
        // The user grants afterwards: the request was already answered, so nothing answers again.
        console.devices.answer(printer, true);
        console.idle();
        // The grant that arrives after the timeout opens no connection.
        assertNull(console.activity.getPrinterConnection());
    }

    @Test
    public void writeBytesAndDisconnect() throws Exception {
        // Writing before any connect answers NOT_CONNECTED.
        assertEquals("NOT_CONNECTED", answer("writeBytes", Map.of("bytes", new byte[] {1})));
        console.devices.answer(printer, true);
        // Without identificationMethod, vendor and product ids alone are enough to connect.
        answer("connect", Map.of("vendorId", 1046, "productId", 20497));
        // An argument map with no "bytes" key answers NULL_BYTES.
        assertEquals("NULL_BYTES", answer("writeBytes", Map.of()));
        assertEquals(true, answer("writeBytes", Map.of("bytes", new byte[] {27, 64, 65})));
        // Writing the three bytes 27, 64 and 65 leaves three entries in the peripheral's received
        // list.
        assertEquals(3, printer.received.size());

        assertEquals(true, answer("disconnect", null));
        assertNull(console.activity.getPrinterConnection());
        // After disconnect the activity holds no connection, so a write answers NOT_CONNECTED
        // again.
        assertEquals("NOT_CONNECTED", answer("writeBytes", Map.of("bytes", new byte[] {1})));
    }
}
