/*
 * Android's GATT stack calls these methods, and each one writes into the shared
 * BluetoothTransport. connectionState goes from 0 to 1 when the link comes up, and to 2 once both
 * characteristics are chosen; only then is connected set. Notified bytes go into the transport's
 * readBuffer under a lock, where its reader takes them.
 */
package app.callback;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import app.bluetooth.BluetoothTransport;

/**
 * The BLE transport's GATT callback: keeps its connection state for GattConnectionThread, picks
 * the notify and write characteristics once services are found, and buffers notified bytes for
 * read.
 */
public final class TransportCallback extends BluetoothGattCallback {
    public final int kind;
    public final BluetoothTransport transport;

    public TransportCallback(int kind, BluetoothTransport transport) {
        this.kind = kind;
        this.transport = transport;
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            transport.connectionState = 1;
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            transport.connectionState = 0;
            // Only a connection that reached connected reports onDisconnect, and only once; a link
            // lost before service discovery finished just returns the state to 0.
            if (transport.connected) {
                transport.connected = false;
                if (transport.listener != null) transport.listener.onDisconnect();
            }
        }
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        for (BluetoothGattService service : gatt.getServices()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                int props = characteristic.getProperties();
                // The first match wins, because the null checks keep an earlier choice across all
                // services. One characteristic with both notify and write properties can fill both
                // roles.
                if (transport.notifyCharacteristic == null && (props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    transport.notifyCharacteristic = characteristic;
                }
                if (transport.writeCharacteristic == null && (props & (BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                    transport.writeCharacteristic = characteristic;
                }
            }
        }
        // If either characteristic is missing, connectionState stays at 1 and connected stays
        // false.
        if (transport.notifyCharacteristic != null && transport.writeCharacteristic != null) {
            transport.connectionState = 2;
            transport.setNotify(true);
            // GattConnectionThread sees this and wakes the waiting connect
            transport.connected = true;
        }
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        if (value == null) return;
        synchronized (transport.readBuffer) {
            // Bytes that don't fit are dropped: with 4 bytes of space left, a 20-byte notification
            // keeps its first 4, and bufferedCount reaches the buffer length.
            int n = Math.min(value.length, transport.readBuffer.length - transport.bufferedCount);
            System.arraycopy(value, 0, transport.readBuffer, transport.bufferedCount, n);
            transport.bufferedCount += n;
        }
    }
}
