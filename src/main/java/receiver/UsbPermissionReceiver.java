package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.bluetooth.UsbSerialPort;

/**
 * The scale SDK's USB transport registers this while it asks for permission on an adapter; once
 * the adapter may be opened, it connects the adapter it asked for.
 */
public final class UsbPermissionReceiver extends BroadcastReceiver {
    public final UsbSerialPort port;

    public UsbPermissionReceiver(UsbSerialPort port) {
        this.port = port;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        port.setReceiverRegistered(false);
        if (port.selectedInterface != null && port.usbManager.hasPermission(port.device)) {
            String name = port.selectedInterface.toString();
            new Thread(() -> port.connect(name)).start();
        }
    }
}
