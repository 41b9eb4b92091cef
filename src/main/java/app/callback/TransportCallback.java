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
        BluetoothTransport t = transport;
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            t.connectionState = 1;
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            t.connectionState = 0;
            if (t.connected) {
                t.connected = false;
                if (t.listener != null) t.listener.onDisconnect();
            }
        }
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        BluetoothTransport t = transport;
        for (BluetoothGattService service : gatt.getServices()) {
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                int props = c.getProperties();
                if (t.notifyCharacteristic == null && (props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    t.notifyCharacteristic = c;
                }
                if (t.writeCharacteristic == null && (props & (BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                    t.writeCharacteristic = c;
                }
            }
        }
        if (t.notifyCharacteristic != null && t.writeCharacteristic != null) {
            t.connectionState = 2;
            t.setNotify(true);
            // GattConnectionThread sees this and wakes the waiting connect
            t.connected = true;
        }
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        BluetoothTransport t = transport;
        if (value == null) return;
        synchronized (t.readBuffer) {
            int n = Math.min(value.length, t.readBuffer.length - t.bufferedCount);
            System.arraycopy(value, 0, t.readBuffer, t.bufferedCount, n);
            t.bufferedCount += n;
        }
    }
}
