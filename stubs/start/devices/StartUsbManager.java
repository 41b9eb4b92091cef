/*
 * Host stand-in (Robolectric shadow of UsbManager): opening a device without the user's permission
 * throws SecurityException and opening an unplugged one gives null, as on Android; a permission
 * request is kept until a line answers it as the user would (Devices: "<device> grant|deny").
 */
package start.devices;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class StartUsbManager extends ShadowUsbManager {
    /** The requests not answered yet, by device name. */
    public static final Map<String, PendingIntent> asked = new ConcurrentHashMap<>();
    /** How many requests the app made. */
    public static final AtomicInteger requests = new AtomicInteger();

    @Resetter
    public static void reset() {
        ShadowUsbManager.reset();
        asked.clear();
    }

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
        asked.put(device.getDeviceName(), pendingIntent);
        requests.incrementAndGet();
        UsbPeripheral peripheral = UsbPeripheral.of(device);
        String tag = peripheral == null ? device.getDeviceName() : peripheral.tag;
        System.out.println("[usb] the app asks for permission to use the " + tag + ": answer with a line `" + tag
                + " grant` or `" + tag + " deny`");
    }

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        if (!hasPermission(device)) throw new SecurityException("User has not given permission to device " + device.getDeviceName());
        UsbPeripheral peripheral = UsbPeripheral.of(device);
        return peripheral != null && !peripheral.plugged ? null : super.openDevice(device);
    }
}
