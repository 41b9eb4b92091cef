package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.media.ToneGenerator;
import android.provider.Settings;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToneGenerator;

import start.devices.StartUsbConnection;
import start.devices.StartUsbDevice;
import start.devices.StartUsbManager;

/** The start: the app started as Android would, called through its registered handlers as Dart would. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {StartUsbManager.class, StartUsbConnection.class, StartUsbDevice.class})
public class StartTest {
    static final String SYSTEM = "com.sts.freshmarket/system";
    // A new Console per test, so devices, opened intents and the last answer never carry over
    // between tests.
    final Console console = new Console();

    @Before
    public void start() throws Exception {
        console.start();
    }

    // Gives the error code when the call failed, else the value; Console throws when no answer
    // comes within 5 s.
    Object answer(String channel, String method, Object arguments) throws InterruptedException {
        return console.answer(channel, method, arguments);
    }

    String opened() {
        // Removes the oldest opened intent, so each call sees only screens opened since the
        // previous one; null when none is left.
        return console.opened.isEmpty() ? null : console.opened.remove(0).getAction();
    }

    @Test
    public void startBindsTheDisplayServiceAndListsBothDisplays() throws Exception {
        // The activity must hold the very DisplayService that Console registered with
        // Robolectric's bindService, proving the binding reached it.
        assertSame(console.service, console.activity.displayService);
        assertEquals(Arrays.asList("[0] Built-in screen (Primary)",
                        "[" + console.devices.customerDisplay + "] HDMI Screen (Customer Display)"),
                answer("com.sts.freshmarket/display", "getAvailableDisplays", Map.of()));
    }

    @Test
    public void playBeepPlaysA150msBeep() throws Exception {
        assertEquals(true, answer("sts.freshmarket/beep", "playBeep", Map.of()));
        // Robolectric's shadow records every tone played; the beep must be the first.
        ShadowToneGenerator.Tone tone = ShadowToneGenerator.getPlayedTones().get(0);
        assertEquals(ToneGenerator.TONE_PROP_BEEP, tone.type());
        assertEquals(Duration.ofMillis(150), tone.duration());
    }

    @Test
    public void overlayPromptUntilTheStoredOptOut() throws Exception {
        // With the overlay setting off, checkOverlayPermission must send the user to the overlay
        // settings screen.
        console.devices.switchSetting("overlay", false);
        assertEquals(true, answer(SYSTEM, "checkOverlayPermission", null));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened());
        assertEquals(true, answer(SYSTEM, "setDisableOverlay", Map.of("disable", true)));
        // setDisableOverlay stores the opt-out under disable_android_overlay in freshmarket_prefs.
        assertTrue(console.activity.getSharedPreferences("freshmarket_prefs", Context.MODE_PRIVATE)
                .getBoolean("disable_android_overlay", false));
        answer(SYSTEM, "checkOverlayPermission", null);
        // Once the opt-out is stored, the check opens nothing.
        assertEquals(null, opened());
        // Clearing the opt-out opens the settings screen again, without a further check call.
        answer(SYSTEM, "setDisableOverlay", Map.of("disable", false));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened());
    }

    @Test
    public void bluetoothStateAndEnableRequest() throws Exception {
        assertEquals(true, answer(SYSTEM, "isBluetoothEnabled", null));
        assertEquals(true, answer(SYSTEM, "enableBluetooth", null));
        // Already on, so no enable request is opened.
        assertEquals(null, opened());
        console.devices.switchSetting("bluetooth", false);
        assertEquals(false, answer(SYSTEM, "isBluetoothEnabled", null));
        assertEquals(true, answer(SYSTEM, "enableBluetooth", null));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, opened());
    }

    @Test
    public void locationStateAndSettingsScreen() throws Exception {
        assertEquals(true, answer(SYSTEM, "isLocationEnabled", null));
        assertEquals(true, answer(SYSTEM, "enableLocation", null));
        // Already on, so no settings screen is opened.
        assertEquals(null, opened());
        console.devices.switchSetting("location", false);
        assertEquals(false, answer(SYSTEM, "isLocationEnabled", null));
        assertEquals(true, answer(SYSTEM, "enableLocation", null));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, opened());
    }

    @Test
    public void linesAnswerThePermissionAndCarryBytesToTheUsbPrinter() throws Exception {
        String connect = "com.sts.freshmarket/usb_printer connect {\"identificationMethod\":1,\"deviceName\":\"/dev/bus/usb/001/002\"}";
        console.line(connect);
        // The app asks for USB permission first, so settle returns before an answer exists.
        assertFalse(console.last.done);
        console.line("printer deny");
        assertEquals("PERMISSION_DENIED", console.last.code);
        console.line(connect);
        console.line("printer grant");
        assertEquals(true, console.last.value);
        console.line("com.sts.freshmarket/usb_printer writeBytes {\"bytes\":[27,64,200,10]}");
        assertEquals(true, console.last.value);
        // Byte 200 is stored as -56; Json.write prints it as -56 & 0xff = 200, so reading that
        // back must give the four original numbers.
        assertEquals(List.of(27, 64, 200, 10), Json.read(Json.write(console.devices.usbDevices.get("printer").received.toByteArray())));
    }
}
