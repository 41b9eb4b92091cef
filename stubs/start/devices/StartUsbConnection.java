/*
 * Host stand-in (Robolectric shadow of UsbDeviceConnection): a connection to one of the start's USB
 * device stand-ins hands each bulk and control transfer to that device (UsbPeripheral), by
 * direction: IN transfers read what the device sends, OUT transfers are kept per device; claiming
 * an interface fails while the device is held elsewhere. Other devices get Robolectric's own
 * behaviour.
 */
package start.devices;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class StartUsbConnection extends ShadowUsbDeviceConnection {
    @RealObject
    private UsbDeviceConnection real;

    private UsbPeripheral peripheral() {
        return UsbPeripheral.of((UsbDevice) ReflectionHelpers.getField(real, "mDevice"));
    }

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        UsbPeripheral device = peripheral();
        return (device == null || !device.held) && super.claimInterface(intf, force);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        UsbPeripheral device = peripheral();
        if (device == null) return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
        return endpoint.getDirection() == UsbConstants.USB_DIR_IN
                ? device.bulkIn(buffer, offset, length, timeout)
                : device.bulkOut(buffer, offset, length);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset,
                                  int length, int timeout) {
        UsbPeripheral device = peripheral();
        if (device == null) return super.controlTransfer(requestType, request, value, index, buffer, offset, length, timeout);
        return device.control(requestType, request, value, index, buffer, offset, length);
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
                                  int timeout) {
        return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
    }
}
