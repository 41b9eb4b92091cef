/*
 * Performs a blocking USB job for MainActivity and sends the outcome back through a
 * MethodChannel.Result. Kinds 0 and 1 write a whole byte array with one bulkTransfer and post a
 * TransferResultReport of the same kind to the UI thread. The constructor that takes a receiver
 * builds kind 2, which settles a printer permission request once and then calls
 * MainActivity.openPrinter. primary, secondary and payload are untyped because their meaning
 * changes with kind, and run casts them back.
 */
package app.display;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import io.flutter.plugin.common.MethodChannel;

import java.io.Serializable;

import kotlin.jvm.internal.Ref;

import sts.freshmarket.MainActivity;

public final class UsbWriteTask implements Runnable {
    public final int taskKind;
    /**
     * For kinds 0 and 1 these fields hold the connection, the endpoint and the byte array. For
     * kind 2 they hold the permission receiver, the shared flag and the device holder, and payload
     * holds the Ref.ObjectRef, which is Serializable.
     */
    public final Object primary;
    public final Object secondary;
    public final Serializable payload;
    public final MainActivity activity;
    public final MethodChannel.Result callback;

    public UsbWriteTask(UsbDeviceConnection connection, UsbEndpoint endpoint, byte[] data,
                        MainActivity activity, MethodChannel.Result callback, int taskKind) {
        this.taskKind = taskKind;
        this.primary = connection;
        this.secondary = endpoint;
        this.payload = data;
        this.activity = activity;
        this.callback = callback;
    }

    public UsbWriteTask(UsbPermissionReceiver receiver, Ref.BooleanRef state,
                        MainActivity activity, Ref.ObjectRef deviceHolder, MethodChannel.Result callback) {
        this.taskKind = 2;
        this.primary = receiver;
        this.secondary = state;
        this.activity = activity;
        this.payload = deviceHolder;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (taskKind) {
            case 0: {
                UsbDeviceConnection connection = (UsbDeviceConnection) primary;
                UsbEndpoint endpoint = (UsbEndpoint) secondary;
                byte[] data = (byte[]) payload;

                MainActivity activity = this.activity;
                MethodChannel.Result callback = this.callback;

                // Sends all of data in one call and waits up to 10000 ms; the returned count, or a
                // negative value on failure, is passed on unchanged.
                int transferred = connection.bulkTransfer(endpoint, data, data.length, 10000);
                activity.runOnUiThread(new TransferResultReport(transferred, callback, 0));
                return;
            }
            case 1: {
                UsbDeviceConnection connection = (UsbDeviceConnection) primary;
                UsbEndpoint endpoint = (UsbEndpoint) secondary;
                byte[] data = (byte[]) payload;

                MainActivity activity = this.activity;
                MethodChannel.Result callback = this.callback;

                // Kind 1 allows only 2000 ms and reports through the scale message of
                // TransferResultReport.
                int transferred = connection.bulkTransfer(endpoint, data, data.length, 2000);
                activity.runOnUiThread(new TransferResultReport(transferred, callback, 1));
                return;
            }
            default: {
                UsbPermissionReceiver receiver = (UsbPermissionReceiver) primary;
                Ref.BooleanRef state = (Ref.BooleanRef) secondary;

                MainActivity activity = this.activity;
                Ref.ObjectRef deviceHolder = (Ref.ObjectRef) payload;
                MethodChannel.Result callback = this.callback;

                // The lock on the receiver together with the shared flag means only the first run
                // that finds the flag false replies to callback; later runs with the same flag do
                // nothing.
                synchronized (receiver) {
                    if (!state.element) {
                        state.element = true;
                        try {
                            // This throws if the receiver is already unregistered; the exception
                            // is ignored so the request still gets its reply.
                            activity.unregisterReceiver(receiver);
                        } catch (Exception ignored) {}

                        UsbDeviceConnection connection = null;
                        try {
                            UsbManager manager = activity.usbManager;
                            if (manager != null) {
                                // A null result from openDevice means no permission, and an
                                // exception is treated the same way.
                                connection = manager.openDevice((UsbDevice) deviceHolder.element);
                            }
                        } catch (Exception ignored) {}

                        if (connection != null) {
                            // The probe connection is closed before openPrinter so that call can
                            // open the device on its own.
                            connection.close();
                            activity.openPrinter((UsbDevice) deviceHolder.element, callback);
                        } else {
                            callback.error("NO_PERMISSION_DIALOG",
                                    "SystemUI permission dialog suppressed on RK3288 OS. Please use UART/Serial connection (/dev/ttyS4 or /dev/ttyUSB0).",
                                    null);
                        }
                    }
                }
            }
        }
    }
}
