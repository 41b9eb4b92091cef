/*
 * Host stand-in: Android's native part of UsbDevice, which Robolectric leaves at 0. A device node
 * /dev/bus/usb/BBB/DDD has the id BBB * 1000 + DDD, as Android's USB host library makes it.
 */
package start.devices;

import android.hardware.usb.UsbDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDevice.class)
public class StartUsbDevice {
    @Implementation
    protected static int native_get_device_id(String name) {
        String[] parts = name.split("/");
        return Integer.parseInt(parts[parts.length - 2]) * 1000 + Integer.parseInt(parts[parts.length - 1]);
    }
}
