/*
 * Handles the broadcast that answers a USB permission request for a scale, and answers one pending
 * channel result. If permission is granted and a device is present, the activity opens the scale
 * with the stored baud rate and the result. Otherwise the result gets an error. The receiver
 * unregisters itself after every broadcast it receives.
 */
package app.display;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import sts.freshmarket.MainActivity;

public final class ScalePermissionReceiver extends BroadcastReceiver {

    public final MainActivity activity;
    /**
     * Shared flag that is set to true on first handling. Any later matching broadcast sees it set
     * and only unregisters.
     */
    public final Ref.BooleanRef request;
    public final MethodChannel.Result result;
    public final int baudRate;

    public ScalePermissionReceiver(MainActivity activity, Ref.BooleanRef request, MethodChannel.Result result, int baudRate) {
        this.activity = activity;
        this.request = request;
        this.result = result;
        this.baudRate = baudRate;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast with another action skips handling but still reaches the unregister call at
        // the end.
        if (Intrinsics.areEqual(activity.usbPermissionAction, intent != null ? intent.getAction() : null)) {
            // The lock is this receiver instance, so the flag is checked and set as one step for
            // broadcasts delivered to it.
            synchronized (this) {
                if (request.element) {
                    // Already handled
                    return;
                } else {
                    request.element = true;
                    UsbDevice device = null;
                    if (intent != null) {
                        device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    }
                    // A null intent or a missing extra both count as denied.
                    boolean granted = intent != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (granted) {
                        if (device != null) activity.openScale(device, baudRate, result);
                        else result.error("DEVICE_NOT_FOUND", "Scale not found", null);
                    } else {
                        result.error("PERMISSION_DENIED", "USB permission denied for scale", null);
                    }
                }
            }
        }
        // unregisterReceiver throws when the receiver is no longer registered. Swallowing that
        // exception makes a second pass through here harmless.
        try { activity.unregisterReceiver(this); } catch (Exception e) {}
    }
}
