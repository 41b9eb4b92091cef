/*
 * Settles a scale permission request only once. It locks on the receiver and checks a flag shared
 * through the same Ref.BooleanRef with every other holder of it, so only the first run that finds
 * the flag false replies to result. That run unregisters the receiver and tests permission by
 * trying to open the device. It then either hands the device to MainActivity.openScale or replies
 * with an error.
 */
package app.display;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Ref;

import sts.freshmarket.MainActivity;

/**
 * The scale counterpart of UsbWriteTask kind 2. When permission is held, it opens the scale with
 * the given baud rate.
 */
public final class PermissionGrantTask implements Runnable {
    public final ScalePermissionReceiver receiver;
    public final Ref.BooleanRef permissionState;
    public final MainActivity activity;
    public final Ref.ObjectRef deviceHolder;
    public final int baudRate;
    public final MethodChannel.Result result;

    public PermissionGrantTask(ScalePermissionReceiver receiver, Ref.BooleanRef permissionState, MainActivity activity, Ref.ObjectRef deviceHolder, int baudRate, MethodChannel.Result result) {
        this.receiver = receiver;
        this.permissionState = permissionState;
        this.activity = activity;
        this.deviceHolder = deviceHolder;
        this.baudRate = baudRate;
        this.result = result;
    }

    @Override
    public final void run() {
        ScalePermissionReceiver receiver = this.receiver;
        Ref.BooleanRef state = permissionState;
        MainActivity activity = this.activity;
        Ref.ObjectRef deviceHolder = this.deviceHolder;
        int baudRate = this.baudRate;
        MethodChannel.Result result = this.result;

        synchronized (receiver) {
            if (!state.element) {
                state.element = true;
                try {
                    // Unregistering a receiver that is not registered throws, so that failure is
                    // swallowed; the request is settled either way.
                    activity.unregisterReceiver(receiver);
                } catch (Exception ignored) {}

                UsbDeviceConnection connection = null;
                try {
                    UsbManager manager = activity.usbManager;
                    if (manager != null) {
                        // openDevice returns null when the app lacks permission for the device, so
                        // a non-null connection stands for granted permission; an exception is
                        // treated like null.
                        connection = manager.openDevice((UsbDevice) deviceHolder.element);
                    }
                } catch (Exception ignored) {}

                if (connection != null) {
                    // The test connection is closed at once so openScale can open the device
                    // itself with baudRate.
                    connection.close();
                    activity.openScale((UsbDevice) deviceHolder.element, baudRate, result);
                } else {
                    result.error("NO_PERMISSION_DIALOG", "SystemUI permission dialog suppressed on RK3288 OS. Please use UART/Serial connection (/dev/ttyS4 or /dev/ttyUSB0).", null);
                }
            }
        }
    }
}
