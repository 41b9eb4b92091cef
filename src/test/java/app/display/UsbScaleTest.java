/*
 * Drives the USB scale method channel end to end through a Console that starts the whole app on
 * shadowed USB manager, connection and device classes. Each test routes every message the app
 * sends toward Dart into the dart list, then calls channel methods and checks the scale
 * peripheral's recorded control transfers and received bytes and the activity's connection state.
 * Readings arrive on a background reading loop, so tests poll with waitFor before comparing the
 * collected messages.
 */
package app.display;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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

/** Jobs 21 to 23 and 27: the plain USB scale on the scale channel, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {StartUsbManager.class, StartUsbConnection.class, StartUsbDevice.class})
public class UsbScaleTest {
    // Channel name that both call and answer pass to the console, so every method in this class
    // reaches the scale handler.
    static final String SCALE = "com.sts.freshmarket/usb_scale";
    final Console console = new Console();
    // Messages sent toward Dart, in arrival order; byte-array arguments are turned into strings so
    // that scale readings can be compared as plain text.
    final List<Object> dart = new ArrayList<>();
    // The peripheral the console registered under the name scale; tests set its permission answer,
    // push bytes through it and read its recorded transfers.
    UsbPeripheral scale;

    @Before
    public void start() throws Exception {
        console.start();
        // Replaces the Dart side with a lambda that records each outgoing message as method plus
        // arguments, so the reading loop's deliveries land in the list instead of going to an
        // engine.
        console.messenger.dart = (channel, method, arguments) -> dart.add(method + " " + (arguments instanceof byte[]
                ? new String((byte[]) arguments) : arguments));
        scale = console.devices.usbDevices.get("scale");
    }

    // Starts a call, passes it to settle with 5000, and returns the Answer object itself rather
    // than its value, so a test can look at done and code while a permission request is still
    // pending.
    Console.Answer call(String method, Map<String, Object> arguments) throws InterruptedException {
        Console.Answer answer = console.call(SCALE, method, arguments);
        console.settle(answer, 5000);
        return answer;
    }

    // Returns the answer value directly; tests use it once the permission answer has already been
    // set.
    Object answer(String method, Map<String, Object> arguments) throws InterruptedException {
        return console.answer(SCALE, method, arguments);
    }

    // Polls in pauses of 10 up to 500 times until at least calls messages are recorded, and
    // returns quietly on timeout so the following assertion reports the failure.
    void waitFor(int calls) throws InterruptedException {
        for (int i = 0; i < 500 && dart.size() < calls; i++) console.pause(10);
    }

    @Test
    public void connectReadsEachChunkUntilTheScaleIsPulled() throws Exception {
        // Sets the scale's permission answer to granted before connecting, so the connect can
        // finish with a value.
        console.devices.answer(scale, true);
        assertEquals(true, answer("connect", Map.of("identificationMethod", 1, "deviceName", "/dev/bus/usb/001/003", "baudRate", 9600)));
        // Silicon Labs: interface enable, then the baud rate as 4 little-endian bytes.
        assertArrayEquals(new int[] {65, 0, 1, 0}, scale.controls.get(0));
        // Read little-endian, 0x80, 0x25, 0, 0 is 0x2580 = 9600, the baudRate passed to connect.
        assertArrayEquals(new int[] {65, 30, 0, 0, 0x80, 0x25, 0, 0}, scale.controls.get(1));
        // A read that times out while the scale is quiet does not end the reading.
        console.pause(1500);
        // Both sends come after the 1500 pause, so the reading loop has already been through quiet
        // reads before any data arrives.
        scale.send("ST,+0001.25kg".getBytes());
        waitFor(1);
        scale.send("ST,+0002.50kg".getBytes());
        waitFor(2);
        assertEquals(List.of("onDataReceived ST,+0001.25kg", "onDataReceived ST,+0002.50kg"), dart);
        // Unplugging makes the next bulk read fail, which ends the reading loop, sends
        // onDisconnected as the third message and clears scaleReading.
        console.devices.plug(scale, false);
        waitFor(3);
        assertEquals("onDisconnected USB Read Error (Bulk transfer failed)", dart.get(2));
        assertFalse(console.activity.scaleReading.get());
    }

    @Test
    public void connectFindsTheScaleBySerialOrIdsAndNeedsAnInEndpoint() throws Exception {
        console.devices.answer(scale, true);
        // identificationMethod 2 looks the scale up by serialNumber; the next connect gives only
        // vendorId and productId and finds the same scale.
        assertEquals(true, answer("connect", Map.of("identificationMethod", 2, "serialNumber", "SCALE0001")));
        assertEquals(true, answer("connect", Map.of("vendorId", 4292, "productId", 60000)));
        // An empty deviceName under identificationMethod 1 matches no device, so the answer is
        // DEVICE_NOT_FOUND.
        assertEquals("DEVICE_NOT_FOUND", answer("connect", Map.of("identificationMethod", 1, "deviceName", "")));
        UsbPeripheral printer = console.devices.usbDevices.get("printer");
        console.devices.answer(printer, true);
        // The printer matches these ids and has permission, so this ENDPOINT_NOT_FOUND answer
        // comes from its endpoints and not from the lookup.
        assertEquals("ENDPOINT_NOT_FOUND", answer("connect", Map.of("vendorId", 1046, "productId", 20497)));
        // With the scale held, claiming it fails, and the failed connect leaves neither a scale
        // connection nor a running reading loop behind.
        scale.held = true;
        assertEquals("CLAIM_FAILED", answer("connect", Map.of("vendorId", 4292, "productId", 60000)));
        assertNull(console.activity.scaleConnection);
        assertFalse(console.activity.scaleReading.get());
    }

    @Test
    public void serialChipSetUpFollowsTheVendor() throws Exception {
        // Builds three chips that share one bulk endpoint at 0x81 and differ in vendor id, then
        // runs initSerialChip at 4800 and then at 9600 on each, so every chip's transfer list
        // covers both rates in that order.
        int bulk = UsbConstants.USB_ENDPOINT_XFER_BULK;
        Map<Integer, UsbPeripheral> chips = new HashMap<>();
        for (int vendor : new int[] {1659, 6790, 1234}) {
            // chips.size() is 0, 1 and 2 across the loop, which gives each chip its own device
            // path.
            UsbPeripheral chip = new UsbPeripheral("chip" + vendor, UsbPeripheral.device("/dev/bus/usb/002/00" + chips.size(),
                    vendor, 1, "m", "p", "s", 255, UsbPeripheral.endpoint(0x81, bulk)));
            console.devices.add(chip);
            console.devices.answer(chip, true);
            chips.put(vendor, chip);
            // The connection is opened straight from the USB manager, without the connect method,
            // so only initSerialChip's own transfers are recorded.
            UsbDeviceConnection connection = console.devices.usb.openDevice(chip.device);
            console.activity.initSerialChip(4800, chip.device, connection);
            console.activity.initSerialChip(9600, chip.device, connection);
        }
        assertArrayEquals(new int[] {64, 1, 0, 0}, chips.get(1659).controls.get(0));
        // Prolific: the line coding carries 4800 as 4 little-endian bytes, then 1 stop bit, no parity, 8 bits.
        assertArrayEquals(new int[] {33, 32, 0, 0, 0xc0, 0x12, 0, 0, 0, 0, 8}, chips.get(1659).controls.get(1));
        // QinHeng sends two more requests at 9600 only, and the baud divisor at every rate.
        assertEquals(5 + 7, chips.get(6790).controls.size());
        // With 5 transfers at 4800 followed by 7 at 9600, indices 3 and 4 fall in the 4800 run and
        // index 6 in the 9600 run; comparing through Arrays.toString prints both arrays when they
        // differ.
        assertEquals(Arrays.toString(new int[] {64, 154, 0x1312, 0x6402}), Arrays.toString(chips.get(6790).controls.get(3)));
        assertEquals(Arrays.toString(new int[] {64, 154, 0x0f2c, 0x18}), Arrays.toString(chips.get(6790).controls.get(4)));
        assertEquals(Arrays.toString(new int[] {64, 154, 9496, 51}), Arrays.toString(chips.get(6790).controls.get(6)));
        // A vendor id outside the handled ones gets no control transfer at all, at either rate.
        assertEquals(0, chips.get(1234).controls.size());
    }

    @Test
    public void writeBytesGoesToTheOutEndpointAndDisconnectClosesTheScale() throws Exception {
        // Before any connect, a write is refused with NOT_CONNECTED.
        assertEquals("NOT_CONNECTED", answer("writeBytes", Map.of("bytes", new byte[] {1})));
        console.devices.answer(scale, true);
        answer("connect", Map.of("vendorId", 4292, "productId", 60000));
        // An empty map, with no bytes key, is answered NULL_BYTES instead of being written.
        assertEquals("NULL_BYTES", answer("writeBytes", Map.of()));
        assertEquals(true, answer("writeBytes", Map.of("bytes", "T\r\n".getBytes())));
        // received collects what the app wrote to the scale's OUT endpoint.
        assertEquals("T\r\n", scale.received.toString());

        // Disconnect takes a slot argument; afterwards the connection and the reading flag are
        // cleared and writes are refused again.
        assertEquals(true, answer("disconnect", Map.of("slot", 1)));
        assertNull(console.activity.scaleConnection);
        assertFalse(console.activity.scaleReading.get());
        assertEquals("NOT_CONNECTED", answer("writeBytes", Map.of("bytes", new byte[] {1})));

        // Closing the app ends the reading thread and closes the scale.
        answer("connect", Map.of("vendorId", 4292, "productId", 60000));
        // Pause, stop and destroy run in the order Android uses when the app closes; the scale
        // connection must be gone by the end of that chain.
        console.controller.pause().stop().destroy();
        assertNull(console.activity.scaleConnection);
        assertFalse(console.activity.scaleReading.get());
    }

    @Test
    public void aPermissionRequestIsAnsweredOnce() throws Exception {
        // No permission answer has been set for the scale yet, so the connect stays pending and is
        // not done.
        Console.Answer connect = call("connect", Map.of("vendorId", 4292, "productId", 60000));
        assertFalse(connect.done);
        // Denying permission and then running the idle loop delivers the denial to the pending
        // call.
        console.devices.answer(scale, false);
        console.idle();
        assertEquals("PERMISSION_DENIED", connect.code);
        // The timeout that follows finds the request answered and stays silent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("PERMISSION_DENIED", connect.code);
    }
}
