package compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import app.display.ScalePermissionReceiver;
import app.display.UsbPermissionReceiver;

/**
 * From API 33 a receiver registered at run time must say whether other apps may reach it. The USB
 * permission answer comes back through this app's own PendingIntent, so the receivers stay
 * private to the app.
 */
public final class ReceiverRegistrar {
    private ReceiverRegistrar() {
    }

    public static void registerUsbPermissionReceiver(Context context, UsbPermissionReceiver receiver, IntentFilter filter) {
        register(context, receiver, filter);
    }

    public static void registerScalePermissionReceiver(Context context, ScalePermissionReceiver receiver, IntentFilter filter) {
        register(context, receiver, filter);
    }

    public static void register(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
}
