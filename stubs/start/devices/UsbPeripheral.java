/*
 * Host stand-in (a USB device on the bus): one device that the start attaches to Robolectric's
 * UsbManager, by the tag a typed line names it with. StartUsbConnection hands it the transfers the
 * app makes on a connection to it: bulk IN transfers are served from what a line had it send (a
 * transfer waits up to its timeout and then fails with -1, as Android's does; -1 at once when unplugged), bulk OUT transfers
 * and control requests are kept and printed.
 */
package start.devices;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class UsbPeripheral {
    /** Every stand-in the start made, by its UsbDevice's name (all a connection knows). */
    public static final Map<String, UsbPeripheral> byName = new ConcurrentHashMap<>();

    public final String tag;
    public final UsbDevice device;
    public volatile boolean plugged;
    /** Another driver or app holds this device's interface, so claiming it fails. */
    public volatile boolean held;
    /** The bytes of every bulk OUT transfer, in order. */
    public final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /** Each control request: request type, request, value, index, then the data bytes. */
    public final List<int[]> controls = Collections.synchronizedList(new ArrayList<>());
    private final LinkedBlockingDeque<byte[]> toSend = new LinkedBlockingDeque<>();

    public UsbPeripheral(String tag, UsbDevice device) {
        this.tag = tag;
        this.device = device;
        byName.put(device.getDeviceName(), this);
    }

    public static UsbPeripheral of(UsbDevice device) {
        return device == null ? null : byName.get(device.getDeviceName());
    }

    /** An endpoint: address with USB_DIR_IN for IN, and its USB_ENDPOINT_XFER_* type. */
    public static UsbEndpoint endpoint(int address, int type) {
        return new UsbEndpoint(address, type, 64, 0);
    }

    /** A device with one configuration of one interface of the given class and endpoints. */
    public static UsbDevice device(String name, int vendorId, int productId, String manufacturer, String product,
                                   String serial, int interfaceClass, UsbEndpoint... endpoints) {
        UsbInterface usbInterface = new UsbInterface(0, 0, product, interfaceClass, 0, 0);
        usbInterface.setEndpoints(endpoints);
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, manufacturer, product, "1.00",
                new UsbConfiguration[]{configuration}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
    }

    /** What a line has this device send: the next IN transfers read it. */
    public void send(byte[] data) {
        toSend.add(data);
    }

    public int bulkIn(byte[] buffer, int offset, int length, int timeout) {
        byte[] data = null;
        try {
            if (plugged) data = timeout > 0 ? toSend.poll(timeout, TimeUnit.MILLISECONDS) : toSend.take();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!plugged) return -1;
        if (data == null) return -1;
        int n = Math.min(length, data.length);
        System.arraycopy(data, 0, buffer, offset, n);
        if (n < data.length) toSend.addFirst(Arrays.copyOfRange(data, n, data.length));
        return n;
    }

    public int bulkOut(byte[] buffer, int offset, int length) {
        if (!plugged) return -1;
        synchronized (received) {
            received.write(buffer, offset, length);
        }
        System.out.println("[" + tag + "] received " + length + " bytes: " + dump(buffer, offset, length));
        return length;
    }

    public int control(int requestType, int request, int value, int index, byte[] buffer, int offset, int length) {
        if (!plugged) return -1;
        int[] entry = new int[4 + Math.max(length, 0)];
        entry[0] = requestType;
        entry[1] = request;
        entry[2] = value;
        entry[3] = index;
        boolean in = (requestType & UsbConstants.USB_DIR_IN) != 0;
        for (int i = 0; i < length && !in && buffer != null; i++) entry[4 + i] = buffer[offset + i] & 0xff;
        controls.add(entry);
        System.out.println("[" + tag + "] control request type " + requestType + ", request " + request + ", value "
                + value + ", index " + index + (length > 0 && !in ? ", data " + dump(buffer, offset, length) : ""));
        return length;
    }

    /** A line for this device that the start does not know; false when this device does not either. */
    public boolean command(String verb, String rest) {
        return false;
    }

    /** Hex, then the printable text, of at most 64 bytes. */
    public static String dump(byte[] data, int offset, int length) {
        StringBuilder hex = new StringBuilder();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < Math.min(length, 64); i++) {
            int b = data[offset + i] & 0xff;
            hex.append(String.format("%02x ", b));
            text.append(b >= 32 && b < 127 ? (char) b : '.');
        }
        return hex + (length > 64 ? "... " : "") + "|" + text + "|";
    }
}
