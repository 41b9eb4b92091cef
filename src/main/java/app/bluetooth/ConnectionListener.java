/*
 * Callbacks that BluetoothTransport sends for connection progress, disconnects and device-list
 * entries.
 */
package app.bluetooth;

public interface ConnectionListener {
    void onConnectFinished(int result);

    void onConnecting();

    void onDisconnect();

    void onRecv(int type, String message);
}
