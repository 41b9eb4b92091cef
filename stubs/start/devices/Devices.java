/*
 * Host stand-in: the devices the start sets up before the app starts, and the lines that work them.
 *   customer display   a second display, external, with FLAG_PRESENTATION ("HDMI Screen", 1024x600)
 *   overlay permission granted                                  overlay on|off
 *   bluetooth adapter  Robolectric's, enabled                   bluetooth on|off
 *   location           on                                       location on|off
 *   usb printer        tag printer: bulk OUT, prints what it receives
 *   usb scale          tag scale: Silicon Labs (4292), bulk IN and OUT
 *   usb serial adapter tag adapter: CDC data interface (class 10), bulk IN and OUT, the kind the
 *                      scale SDK's USB transport opens
 *   built-in printer   the printer SDK's device (zcs.ZcsPrinter)  sdkprinter paper out|in
 * The USB devices are attached without the user's permission; for each:
 *   <tag> grant|deny   answers the app's permission request as the user would (with none pending,
 *                      grants ahead, or takes back)
 *   <tag> send <data>  the device sends data on its IN endpoint: "text" (JSON string, one byte a
 *                      char), [numbers], or hex digits
 *   <tag> unplug|plug
 */
package start.devices;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.view.Display;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.robolectric.android.internal.DisplayConfig;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSettings;

import start.Json;

public class Devices {
    public final Application app;
    public final UsbManager usb;
    public final Map<String, UsbPeripheral> usbDevices = new LinkedHashMap<>();
    public int customerDisplay;

    public Devices(Application app) {
        this.app = app;
        this.usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
    }

    public void attach() throws Exception {
        customerDisplay = ShadowDisplayManager.addDisplay("w1024dp-h600dp");
        Method change = ShadowDisplayManager.class.getDeclaredMethod("changeDisplay", int.class, Consumer.class);
        change.setAccessible(true);
        change.invoke(null, customerDisplay, (Consumer<DisplayConfig>) config -> {
            config.type = Display.TYPE_EXTERNAL;
            config.flags |= Display.FLAG_PRESENTATION;
            config.name = "HDMI Screen";
        });
        switchSetting("overlay", true);
        switchSetting("bluetooth", true);
        switchSetting("location", true);
        int bulk = UsbConstants.USB_ENDPOINT_XFER_BULK, in = UsbConstants.USB_DIR_IN;
        add(new UsbPeripheral("printer", UsbPeripheral.device("/dev/bus/usb/001/002", 1046, 20497, "Stand-in",
                "USB Receipt Printer", "PRN0001", UsbConstants.USB_CLASS_PRINTER, UsbPeripheral.endpoint(0x01, bulk))));
        add(new UsbPeripheral("scale", UsbPeripheral.device("/dev/bus/usb/001/003", 4292, 60000, "Silicon Labs",
                "USB Scale", "SCALE0001", UsbConstants.USB_CLASS_VENDOR_SPEC,
                UsbPeripheral.endpoint(in | 0x01, bulk), UsbPeripheral.endpoint(0x02, bulk))));
        add(new UsbPeripheral("adapter", UsbPeripheral.device("/dev/bus/usb/001/004", 1155, 22336, "Stand-in",
                "USB Serial Adapter", "ADP0001", UsbConstants.USB_CLASS_CDC_DATA,
                UsbPeripheral.endpoint(in | 0x03, bulk), UsbPeripheral.endpoint(0x04, bulk))));
    }

    public void add(UsbPeripheral device) {
        usbDevices.put(device.tag, device);
        plug(device, true);
    }

    public void plug(UsbPeripheral device, boolean in) {
        device.plugged = in;
        if (in) shadowOf(usb).addOrUpdateUsbDevice(device.device, false);
        else shadowOf(usb).removeUsbDevice(device.device);
    }

    /** The user's answer to the app's permission request for the device (or ahead of one). */
    public void answer(UsbPeripheral device, boolean granted) throws PendingIntent.CanceledException {
        if (granted) usb.grantPermission(device.device);
        else shadowOf(usb).revokePermission(device.device, app.getPackageName());
        PendingIntent asked = StartUsbManager.asked.remove(device.device.getDeviceName());
        if (asked != null) {
            asked.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device.device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        } else {
            System.out.println("[usb] " + device.tag + ": permission " + (granted ? "granted" : "taken back"));
        }
    }

    /** Turns one of overlay, bluetooth, location on or off; false for another name. */
    public boolean switchSetting(String name, boolean on) {
        switch (name) {
            case "overlay":
                ShadowSettings.setCanDrawOverlays(on);
                return true;
            case "bluetooth":
                BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                if (adapter != null) shadowOf(adapter).setEnabled(on);
                return true;
            case "location":
                shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(on);
                return true;
            default:
                return false;
        }
    }

    /** Bytes given as "text", [numbers] or hex digits. */
    public static byte[] data(String text) {
        text = text.trim();
        if (text.startsWith("\"")) return ((String) Json.read(text)).getBytes(StandardCharsets.ISO_8859_1);
        if (text.startsWith("[")) return Json.bytes((List<?>) Json.read(text));
        String hex = text.replaceAll("\\s", "");
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    /** Works one device line: "<device> <verb> [rest]"; false when it names no device or verb. */
    public boolean line(String name, String verb, String rest) throws Exception {
        if (verb.equals("on") || verb.equals("off")) return switchSetting(name, verb.equals("on"));
        if (name.equals("sdkprinter") && verb.equals("paper")) {
            System.setProperty("zcs.printer.paper", rest.trim());
            return true;
        }
        UsbPeripheral device = usbDevices.get(name);
        if (device == null) return false;
        switch (verb) {
            case "grant":
            case "deny":
                answer(device, verb.equals("grant"));
                return true;
            case "plug":
            case "unplug":
                plug(device, verb.equals("plug"));
                return true;
            case "send":
                device.send(data(rest));
                return true;
            default:
                return device.command(verb, rest);
        }
    }
}
