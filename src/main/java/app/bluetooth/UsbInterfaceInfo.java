/*
 * Holds a USB device, one of its interfaces and a permission state, and turns the device and
 * interface into a one-line label.
 */
package app.bluetooth;

import util.ProviderAuthority;
import app.strings.StringDecoder;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

public final class UsbInterfaceInfo {
    public UsbDevice usbDevice;
    public UsbInterface usbInterface;
    public int permissionState;

    @Override
    public final String toString() {
        if ((usbDevice != null) && (usbInterface != null)) {
            // IDs are printed as lowercase hex without padding, so an ID of 255 appears as ff.
            String product = Integer.toHexString(usbDevice.getProductId());
            String vendor = Integer.toHexString(usbDevice.getVendorId());
            int cls = usbInterface.getInterfaceClass();
            // The label starts with a fixed name for the communication, HID, printer and CDC data
            // classes, or with a prefix plus the decimal class code for any other class. Vendor,
            // product and device name follow, with separators between them.
            return ProviderAuthority.newBuilder(0, (cls == UsbConstants.USB_CLASS_COMM)
                    ? StringDecoder.decode("") : (cls == UsbConstants.USB_CLASS_HID)
                    ? StringDecoder.decode("") : (cls == UsbConstants.USB_CLASS_PRINTER)
                    ? StringDecoder.decode("") : (cls == UsbConstants.USB_CLASS_CDC_DATA)
                    ? StringDecoder.decode("") : new StringBuilder()
                    .insert(0, StringDecoder.decode("")).append(String.valueOf(cls)).toString())
                    .append(StringDecoder.decode("")).append(vendor).append(StringDecoder.decode("")).append(product).append(StringDecoder.decode("")).append(usbDevice.getDeviceName())
                    .toString();
        }

        return "";
    }
}
