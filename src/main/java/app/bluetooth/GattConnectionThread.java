package app.bluetooth;

import androidx.core.content.ContextCompat;
import app.profile.ConstantTable;
import app.strings.LookupStrings;

import android.os.Build;

public final class GattConnectionThread extends Thread {
    public final BluetoothTransport connection;
    public volatile boolean running = false;

    public GattConnectionThread(BluetoothTransport transport) {
        connection = transport;
    }

    public final void connectDevice() {
        if (connection.adapter != null) {
            if (connection.device == null)
                connection.device =
                        connection.adapter.getRemoteDevice(connection.address);

            if (connection.device != null) {
                if (connection.gatt == null) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                            ContextCompat.checkSelfPermission(connection.context, LookupStrings.decode("")) == 0) {
                        connection.gatt = connection.device.connectGatt(
                                connection.context, true, connection.dispatcher);
                        connection.log(ConstantTable.decode(""));
                    }
                } else {
                    reconnect();
                }
            }
        }
    }

    public final void reconnect() {
        if (connection.gatt != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                    ContextCompat.checkSelfPermission(connection.context, ConstantTable.decode("")) == 0) {
                connection.gatt.connect();
                connection.log(LookupStrings.decode(""));
            }
        }
    }
    @Override
    public final void run() {
        super.run();

        connectDevice();

        int time1 = 0;
        int time2 = 0;
        int time3 = 0;

        boolean block_mode = false;

        // Polls the connection every 200 ms until stopped or the gatt is gone
        while (running && connection.gatt != null) {
            if (block_mode) {
                // Block mode: only retry connect() while the state is 0 and no disconnect was requested
                if (connection.connectionState == 0 && !connection.disconnectRequested) {
                    if (time3 > 25) {
                        reconnect();
                        time3 = 0;
                    } else {
                        time3++;
                    }
                }
            } else {
                synchronized (this) {
                    if (connection.connected) {
                        connection.log(LookupStrings.decode(""));

                        // Next iteration will be blocking mode
                        block_mode = true;
                        notify();
                    }
                }

                if (!block_mode) {
                    if (connection.connectionState == -1) {
                        if (time1 > 20) {
                            connectDevice();
                            time1 = 0;
                        } else {
                            time1++;
                        }
                    } else if (connection.connectionState == 1) {
                        // Start service discovery after a few rounds in this state
                        if (time2 > 4) {
                            if (connection.gatt != null) {
                                connection.log(LookupStrings.decode(""));

                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                                        ContextCompat.checkSelfPermission(connection.context, ConstantTable.decode("")) == 0) {
                                    connection.gatt.discoverServices();
                                }
                            }
                            time2 = 0;
                        } else {
                            time2++;
                        }
                    } else if (connection.connectionState == 0) {
                        if (!connection.disconnectRequested) {
                            if (time3 > 8) {
                                reconnect();
                                time3 = 0;
                            } else {
                                time3++;
                            }
                        }
                    }
                }
            }

            if (running) {
                try {
                    Thread.sleep(200);
                } catch (Exception e) { }
            }
        }

        connection.log(ConstantTable.decode(""));
    }
}
