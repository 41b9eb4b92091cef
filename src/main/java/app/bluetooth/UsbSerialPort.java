/*
 * Wraps an Android USB host connection as a byte-stream Transport for serial adapters, CDC
 * interfaces and some printer-class devices. init scans the attached devices and fills candidates
 * with UsbInterfaceInfo entries for matching interfaces. connect picks one by name, finds an IN
 * and an OUT endpoint, then either requests permission or opens and claims the interface, sends a
 * vendor control sequence and, outside sync mode, queues five asynchronous reads. read and write
 * then move bytes over those endpoints, and close tears the connection down through releaseDevice
 * and tells the listener. init must run before connect, and connect must succeed before read or
 * write do anything.
 */
package app.bluetooth;

import app.util.DebugLog;
import receiver.UsbPermissionReceiver;
import app.strings.LookupStrings;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class UsbSerialPort implements Transport {
    /**
     * Permission/connection state: connect copies 1 (permission held) or -1 (not held) from the
     * chosen candidate, a permission request forces -1, and close resets anything but 1 to 0.
     */
    public int state;

    public UsbDevice device;

    public Context context;

    public ConnectionListener listener;

    public UsbManager usbManager;

    /**
     * Raw list of UsbInterfaceInfo built by init; non-printer interfaces are inserted at the front
     * and printer ones appended, so they come first in fillDeviceNames and in connect's search,
     * and when two entries share a name connect takes the earliest.
     */
    public ArrayList candidates;

    /**
     * Candidate chosen by the last connect whose name matched; setReceiverRegistered reads its
     * permissionState, so it must be set before that method's first call.
     */
    public UsbInterfaceInfo selectedInterface;

    public UsbInterface usbInterface;

    public UsbDeviceConnection connect;

    public UsbPermissionReceiver permissionReceiver;

    public UsbEndpoint outEndpoint;

    public UsbEndpoint inEndpoint;

    /**
     * Five asynchronous read requests, each paired by index with the 64-byte buffer at the same
     * index in buffers; read finds the finished one by reference comparison against this array.
     */
    public UsbRequest[] requests = new UsbRequest[5];

    public ByteBuffer[] buffers = new ByteBuffer[5];

    public byte[] readBuffer;

    /**
     * Timeout used only by controlOut's control transfers; read takes its own timeout parameter
     * instead.
     */
    public int timeout;

    public PendingIntent permissionIntent;

    /**
     * Byte count found in the most recently completed request buffer, which can exceed what read
     * actually copied to the caller.
     */
    public int lastReadLength;

    /**
     * True when the chosen interface is CDC data class; then read uses a blocking bulkTransfer and
     * no asynchronous requests are queued or cancelled.
     */
    public boolean syncMode;

    public boolean debug;

    /**
     * Set only when claimInterface succeeds in connect and cleared by close; isConnected reports
     * exactly this flag.
     */
    public boolean claimed;

    /**
     * Formats the first length bytes as two-digit lowercase hex, each followed by the separator
     * from LookupStrings; e.g. bytes 10 and -1 give "0a" and "ff". length is clamped to
     * data.length, a negative length yields an empty string, and null or empty data yields null.
     */
    public static String hexDump(byte[] data, int length) {
        StringBuilder sb = new StringBuilder("");
        if (data != null && data.length > 0) {
            if (length > data.length) {
                length = data.length;
            }
            for (int i2 = 0; i2 < length; i2++) {
                // Masking with 255 turns a signed byte into 0–255, so -1 prints as "ff" rather
                // than "ffffffff".
                String hexString = Integer.toHexString(data[i2] & 255);
                if (hexString.length() < 2) {
                    sb.append(0);
                }
                sb.append(hexString);
                sb.append(LookupStrings.get(""));
            }
            return sb.toString();
        }
        return null;
    }

    @Override
    public final int connect(String name) {
        boolean configured;
        int result;
        UsbManager usbManager = this.usbManager;
        ArrayList arrayList = this.candidates;
        if (usbManager != null && arrayList != null && !name.isEmpty()) {
            int i = 0;
            while (true) {
                if (i < arrayList.size()) {
                    UsbInterfaceInfo usbInterfaceInfo = (UsbInterfaceInfo) arrayList.get(i);
                    // Comparison is case-insensitive against UsbInterfaceInfo.toString, the same
                    // strings fillDeviceNames hands out.
                    if (!name.isEmpty() && usbInterfaceInfo.toString().compareToIgnoreCase(name) == 0) {
                        this.selectedInterface = usbInterfaceInfo;
                        this.device = usbInterfaceInfo.usbDevice;
                        this.usbInterface = usbInterfaceInfo.usbInterface;
                        // Permission is queried again rather than taken from init's snapshot,
                        // since it may have been granted after the scan.
                        usbInterfaceInfo.permissionState = usbManager.hasPermission(device) ? 1 : -1;
                        this.state = selectedInterface.permissionState;
                        this.syncMode = usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA;
                        log(LookupStrings.get("") + this.state + LookupStrings.get("") + syncMode);
                        break;
                    }
                    i++;
                } else {
                    break;
                }
            }
            if (usbInterface != null && device != null) {
                for (int i2 = 0; i2 < usbInterface.getEndpointCount(); i2++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(i2);
                    log(LookupStrings.get("") + i2 + LookupStrings.get("") + endpoint.getDirection() + LookupStrings.get("") + endpoint.getAttributes() + LookupStrings.get("") + endpoint.getMaxPacketSize());
                    // An IN endpoint must be bulk or interrupt with a max packet size of at least
                    // 32; OUT only needs the transfer type. When several qualify, the last one in
                    // endpoint order wins because the loop keeps overwriting.
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN && endpoint.getMaxPacketSize() >= 32 && (endpoint.getAttributes() == UsbConstants.USB_ENDPOINT_XFER_BULK || endpoint.getAttributes() == UsbConstants.USB_ENDPOINT_XFER_INT)) {
                        this.inEndpoint = endpoint;
                        log(LookupStrings.get("") + i2 + LookupStrings.get("") + endpoint.getDirection() + LookupStrings.get("") + endpoint.getAttributes() + LookupStrings.get("") + endpoint.getMaxPacketSize());
                    } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT && (endpoint.getAttributes() == UsbConstants.USB_ENDPOINT_XFER_BULK || endpoint.getAttributes() == UsbConstants.USB_ENDPOINT_XFER_INT)) {
                        this.outEndpoint = endpoint;
                        log(LookupStrings.get("") + i2 + LookupStrings.get("") + endpoint.getDirection() + LookupStrings.get("") + endpoint.getAttributes());
                    }
                }
                // Both directions are required; otherwise the endpoints are logged and -1 is
                // returned.
                if (inEndpoint != null && outEndpoint != null) {
                    ConnectionListener connectionListener = this.listener;
                    if (connectionListener != null) {
                        connectionListener.onConnecting();
                    }
                    log(LookupStrings.get("") + this.state + LookupStrings.get("") + selectedInterface.permissionState);
                    int currentState = this.state;
                    // Any state other than 1, including 0 after close, takes the permission path.
                    if (currentState != 1) {
                        // Without permission: register the receiver and ask the user
                        setReceiverRegistered(true);
                        if (this.state != 1) {
                            this.state = -1;
                            this.selectedInterface.permissionState = -1;
                            // requestPermission is asynchronous: the answer arrives as a broadcast
                            // whose action matches permissionIntent, built from the package name,
                            // so this call opens nothing and returns -4.
                            usbManager.requestPermission(device, permissionIntent);
                            return -4;
                        }
                    } else if (currentState != -1) {
                        UsbDeviceConnection connection = usbManager.openDevice(device);
                        this.connect = connection;
                        if (connection == null) {
                            Log.e("USB", LookupStrings.get(""));
                            result = -2;
                        } else if (connection.claimInterface(usbInterface, true)) {
                            result = 0;
                            this.claimed = true;
                        } else {
                            Log.e("USB", LookupStrings.get(""));
                            result = -3;
                        }
                        if (result == 0) {
                            // Vendor-specific initialisation of the adapter chip
                            byte[] data = new byte[8];
                            // Only the two reads and the last write are checked; a failed read
                            // skips the rest of the sequence, but result stays 0 and the read
                            // setup below still runs, so connect reports success either way.
                            controlOut(161, 0, 0);
                            UsbDeviceConnection usbDeviceConnection = this.connect;
                            // 192 is USB_DIR_IN | USB_TYPE_VENDOR, the reading counterpart of
                            // controlOut's request type; it reads 2 bytes into data with a 50 ms
                            // timeout, and a negative status means failure.
                            int status = usbDeviceConnection == null ? -1 : usbDeviceConnection.controlTransfer(192, 95, 0, 0, data, 2, 50);
                            if (status >= 0) {
                                controlOut(154, 4882, 55682);
                                controlOut(154, 3884, 4);
                                UsbDeviceConnection usbDeviceConnection2 = this.connect;
                                int status2 = usbDeviceConnection2 != null ? usbDeviceConnection2.controlTransfer(192, 149, 9496, 0, data, 2, 50) : -1;
                                if (status2 >= 0) {
                                    controlOut(154, 10023, 0);
                                    controlOut(164, 255, 0);
                                    // The value expression evaluates to 0xC39C, i.e. 50076.
                                    if (controlOut(161, (0xc3 << 8) | 0x9c, 45706) >= 0) {
                                        configured = true;
                                    } else {
                                        configured = false;
                                    }
                                    log(LookupStrings.get("") + configured);
                                } else {
                                    Log.e("USB", LookupStrings.get(""));
                                }
                            } else {
                                Log.e("USB", LookupStrings.get(""));
                            }
                            ByteBuffer[] byteBufferArr = this.buffers;
                            UsbRequest[] usbRequestArr = this.requests;
                            if (!syncMode) {
                                // Keep five asynchronous reads queued on the IN endpoint
                                for (int i3 = 0; i3 < 5; i3++) {
                                    usbRequestArr[i3] = new UsbRequest();
                                    usbRequestArr[i3].initialize(this.connect, this.inEndpoint);
                                    byteBufferArr[i3] = ByteBuffer.allocate(64);
                                    // Each request is queued as soon as it exists; read re-queues
                                    // whichever one completes, so up to five reads stay
                                    // outstanding.
                                    usbRequestArr[i3].queue(byteBufferArr[i3], 64);
                                }
                            }
                            log(LookupStrings.get("") + syncMode);
                        }
                        ConnectionListener connectionListener2 = this.listener;
                        if (connectionListener2 != null) {
                            connectionListener2.onConnectFinished(result);
                        }
                        return result;
                    }
                    return -4;
                }
                log(LookupStrings.get("") + this.inEndpoint + LookupStrings.get("") + this.outEndpoint);
            }
            return -1;
        }
        return -1;
    }

    @Override
    public final int type() {
        return 1;
    }

    @Override
    public final boolean isConnected() {
        // True from a successful claim until close, independent of state or of whether reads are
        // running.
        return this.claimed;
    }

    @Override
    public final void setDebug(boolean enabled) {
        this.debug = enabled;
    }

    @Override
    public final void close() {
        if (this.state != 1) {
            this.state = 0;
        }
        releaseDevice();
        this.inEndpoint = null;
        this.outEndpoint = null;
        this.claimed = false;
        ConnectionListener connectionListener = this.listener;
        if (connectionListener != null) {
            connectionListener.onDisconnect();
        }
    }

    @Override
    public final int read(byte[] buffer, int length, int timeout) {
        UsbDeviceConnection usbDeviceConnection = this.connect;
        if (usbDeviceConnection != null && this.inEndpoint != null) {
            if (this.syncMode) {
                return usbDeviceConnection.bulkTransfer(this.inEndpoint, buffer, length, timeout);
            }
            UsbRequest[] usbRequestArr = this.requests;
            ByteBuffer[] byteBufferArr = this.buffers;
            // Waits on every request queued on this connection; a null return counts as an error
            // and ends as -1.
            UsbRequest request = usbDeviceConnection.requestWait();
            int readLength = 0;
            if (request != null) {
                for (int i3 = 0; i3 < 5; i3++) {
                    if (request == usbRequestArr[i3]) {
                        this.readBuffer = byteBufferArr[i3].array();
                        // After completion the platform leaves the buffer position at the number
                        // of bytes received, so position is the received length.
                        int position = byteBufferArr[i3].position();
                        this.lastReadLength = position;
                        if (position > 0) {
                            if (position <= length) {
                                System.arraycopy(this.readBuffer, 0, buffer, 0, position);
                                readLength = this.lastReadLength;
                                log(LookupStrings.get("") + i3 + LookupStrings.get("") + this.lastReadLength + LookupStrings.get("") + readLength + LookupStrings.get("") + hexDump(this.readBuffer, this.lastReadLength));
                            } else {
                                // The caller has room for only the first length bytes
                                System.arraycopy(this.readBuffer, 0, buffer, 0, length);
                                readLength = length;
                                log(LookupStrings.get("") + i3 + LookupStrings.get("") + this.lastReadLength + LookupStrings.get("") + readLength + LookupStrings.get("") + length + LookupStrings.get("") + hexDump(this.readBuffer, this.lastReadLength));
                            }
                        } else {
                            log(LookupStrings.get("") + i3 + LookupStrings.get("") + this.lastReadLength + LookupStrings.get("") + readLength);
                        }
                        // Re-queued before returning so this slot keeps listening; an empty
                        // completion is re-queued too.
                        usbRequestArr[i3].queue(byteBufferArr[i3], 64);
                        break;
                    }
                }
            }
            // Zero-length data, a null wait result and a request not found in the array all end as
            // -1.
            if (readLength > 0) {
                return readLength;
            }
            return -1;
        }
        return -1;
    }

    @Override
    public final int write(byte[] data) {
        UsbDeviceConnection usbDeviceConnection = this.connect;
        if (usbDeviceConnection == null || this.outEndpoint == null || data == null) {
            return -1;
        }
        int written = usbDeviceConnection.bulkTransfer(this.outEndpoint, data, data.length, 500);
        log(LookupStrings.get("") + data.length + LookupStrings.get("") + written);
        if (data.length >= 300) {
            try {
                Thread.sleep(100L);
            } catch (Exception ignored) {
            }
        }
        return written;
    }

    @Override
    public final int init(Context context, ConnectionListener connectionListener) {
        this.context = context;
        this.listener = connectionListener;
        if (this.usbManager == null) {
            if (context != null) {
                UsbManager usbManager = (UsbManager) context.getSystemService(LookupStrings.get(""));
                this.usbManager = usbManager;
                if (usbManager == null) {
                    log(LookupStrings.get(""));
                    return -1;
                }
            } else {
                return -1;
            }
        }
        UsbManager usbManager2 = this.usbManager;
        List arrayList = this.candidates;
        int count;
        if (usbManager2 != null) {
            if (arrayList == null) {
                arrayList = this.candidates = new ArrayList();
            }
            Collection<UsbDevice> devices = usbManager2.getDeviceList().values();
            log(LookupStrings.get("") + devices.size());
            for (UsbDevice usbDevice : devices) {
                int interfaceCount = usbDevice.getInterfaceCount();
                log(LookupStrings.get("") + usbDevice.getDeviceId() + LookupStrings.get("") + Integer.toHexString(usbDevice.getProductId()) + LookupStrings.get("") + Integer.toHexString(usbDevice.getVendorId()) + LookupStrings.get("") + usbDevice.getDeviceName() + LookupStrings.get("") + interfaceCount);
                for (int i = 0; i < interfaceCount; i++) {
                    UsbInterface iface = usbDevice.getInterface(i);
                    String name = iface.getName();
                    if (name == null) {
                        name = LookupStrings.get("");
                    } else {
                        // Matches of a pattern from LookupStrings are stripped from the name
                        // before the HID name comparison below.
                        name = name.replaceAll(LookupStrings.get(""), "");
                    }
                    Log.d("USB", LookupStrings.get("") + usbDevice.getDeviceId() + LookupStrings.get("") + Integer.toHexString(usbDevice.getProductId()) + LookupStrings.get("") + Integer.toHexString(usbDevice.getVendorId()) + LookupStrings.get("") + interfaceCount + LookupStrings.get("") + i + LookupStrings.get("") + iface.getInterfaceClass() + LookupStrings.get("") + name);
                    // Known adapters by product/vendor id, plus any CDC interface
                    if (usbDevice.getProductId() == 29987 && usbDevice.getVendorId() == 6790
                            || usbDevice.getProductId() == 21795 && usbDevice.getVendorId() == 6790
                            || usbDevice.getProductId() == 8963 && usbDevice.getVendorId() == 1659
                            || iface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER && (usbDevice.getProductId() == 22592 && usbDevice.getVendorId() == 1155
                                    || usbDevice.getProductId() == 274 && usbDevice.getVendorId() == 26488)
                            || iface.getInterfaceClass() == UsbConstants.USB_CLASS_HID && usbDevice.getProductId() == 274 && usbDevice.getVendorId() == 26488
                                    && name.equals(LookupStrings.get(""))
                            || iface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA
                            || iface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                        // An interface qualifies when its device matches one of three fixed
                        // product/vendor pairs whatever its class, is printer class on one of two
                        // pairs, is HID class on one pair with the expected name, or is any CDC
                        // data or communication interface.
                        UsbInterfaceInfo usbInterfaceInfo = new UsbInterfaceInfo();
                        usbInterfaceInfo.usbDevice = usbDevice;
                        usbInterfaceInfo.usbInterface = iface;
                        // Permission snapshot at scan time; connect refreshes it.
                        usbInterfaceInfo.permissionState = usbManager2.hasPermission(usbDevice) ? 1 : -1;
                        if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                            arrayList.add(usbInterfaceInfo);
                        } else {
                            arrayList.add(0, usbInterfaceInfo);
                        }
                        log(LookupStrings.get("") + usbDevice.getDeviceId() + LookupStrings.get("") + usbDevice.getProductId() + LookupStrings.get("") + usbDevice.getVendorId() + LookupStrings.get("") + iface.getInterfaceClass());
                    }
                }
            }
            count = arrayList.size();
        } else {
            count = -1;
        }
        if (count >= 0) {
            return 0;
        }
        return -1;
    }

    // Cancels the queued reads, so that a receive thread waiting in requestWait returns
    public final void stopReading() {
        // Sync mode queued nothing; slots stay null until the first asynchronous connect.
        if (!syncMode && requests != null) {
            for (UsbRequest request : requests) {
                if (request != null) request.cancel();
            }
        }
    }

    /**
     * Sends a host-to-device vendor control request with no data stage using this.timeout; returns
     * the transfer result, or -1 when no connection is open. connect's initialisation sequence is
     * its only caller here.
     */
    public final int controlOut(int request, int value, int index) {
        UsbDeviceConnection usbDeviceConnection = this.connect;
        if (usbDeviceConnection == null) {
            return -1;
        }
        return usbDeviceConnection.controlTransfer(UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR, request, value, index, null, 0, this.timeout);
    }

    /**
     * Builds permissionIntent once, a broadcast whose action is the package name, marked immutable
     * on S and later; then registers permissionReceiver for that action, through
     * compat.ReceiverRegistrar on S and later, or with false unregisters it. The first call
     * dereferences selectedInterface and context, so init and a matching connect must come first.
     */
    public final void setReceiverRegistered(boolean register) {
        UsbPermissionReceiver usbPermissionReceiver = this.permissionReceiver;
        if (this.permissionIntent == null) {
            Intent intent;
            log(LookupStrings.get("") + selectedInterface.permissionState);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                intent = new Intent(this.context.getPackageName());
                this.permissionIntent = PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                // Before S no mutability flag is required, so flags are 0.
                this.permissionIntent = PendingIntent.getBroadcast(this.context, 0, new Intent(this.context.getPackageName()), 0);
            }
        }
        log(LookupStrings.get("") + register);
        if (register) {
            IntentFilter intentFilter = new IntentFilter(this.context.getPackageName());
            int i = Build.VERSION.SDK_INT;
            if (i >= Build.VERSION_CODES.TIRAMISU) {
                compat.ReceiverRegistrar.register(this.context, usbPermissionReceiver, intentFilter);
                log(LookupStrings.get(""));
                return;
            } else if (i >= Build.VERSION_CODES.S) {
                compat.ReceiverRegistrar.register(this.context, usbPermissionReceiver, intentFilter);
                log(LookupStrings.get(""));
                return;
            } else {
                this.context.registerReceiver(usbPermissionReceiver, intentFilter);
                log(LookupStrings.get(""));
                return;
            }
        }
        this.context.unregisterReceiver(usbPermissionReceiver);
    }

    /**
     * Output is gated only here; callers still build their message strings when debug is off.
     */
    public final void log(String s) {
        if (this.debug) {
            DebugLog.log("USB", s);
        }
    }

    /**
     * Does nothing unless both a connection and an interface are set. After releasing, sync mode
     * also claims and releases the first communication-class candidate with the same vendor and
     * product id, then the connection is closed and connect and usbInterface are cleared, so a
     * second call is a no-op.
     */
    public final void releaseDevice() {
        if (this.connect != null && this.usbInterface != null) {
            log(LookupStrings.get(""));
            boolean released = this.connect.releaseInterface(this.usbInterface);
            log(LookupStrings.get("") + released);
            if (this.syncMode) {
                // Also claim and release the matching communication interface
                ArrayList arrayList = this.candidates;
                int size = arrayList.size();
                for (int i = 0; i < size; i++) {
                    UsbInterfaceInfo usbInterfaceInfo = (UsbInterfaceInfo) arrayList.get(i);
                    UsbDevice usbDevice = usbInterfaceInfo.usbDevice;
                    // Matching compares vendor and product ids only; device must be non-null,
                    // which connect guarantees once an interface was chosen.
                    if (this.device.getVendorId() == usbDevice.getVendorId() && this.device.getProductId() == usbDevice.getProductId()) {
                        UsbInterface usbInterface = usbInterfaceInfo.usbInterface;
                        if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                            boolean claimedAgain = this.connect.claimInterface(usbInterface, true);
                            boolean releasedAgain = this.connect.releaseInterface(usbInterface);
                            log(LookupStrings.get("") + claimedAgain + LookupStrings.get("") + releasedAgain);
                            break;
                        }
                    }
                }
            }
            this.connect.close();
            log(LookupStrings.get(""));
            this.connect = null;
            this.usbInterface = null;
        }
    }

    /**
     * Clears the given list and fills it with each candidate's toString, the names connect
     * accepts, in candidates order; returns the candidate count, or -1 before init.
     */
    public final int fillDeviceNames(List list) {
        ArrayList arrayList = this.candidates;
        if (arrayList == null) {
            return -1;
        }
        if (list == null) {
            list = new ArrayList();
        }
        list.clear();
        for (int i = 0; i < arrayList.size(); i++) {
            list.add(((UsbInterfaceInfo) arrayList.get(i)).toString());
        }
        return arrayList.size();
    }
}
