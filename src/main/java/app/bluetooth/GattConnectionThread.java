/*
 * Keeps a Bluetooth LE GATT link to one device alive from a background thread. The thread first
 * resolves the device from the transport's address and opens a GATT client. It then polls the
 * shared transport fields every 200 ms, using round counters to space out connect, reconnect and
 * service-discovery calls. When the transport first reports connected, it calls notify() on this
 * thread object and switches for good to a mode that only retries reconnect(). The running flag
 * must be true before the loop is reached, and the loop ends when the flag is cleared or gatt is
 * null.
 */
package app.bluetooth;

import androidx.core.content.ContextCompat;
import app.profile.ConstantTable;
import app.strings.LookupStrings;

import android.content.pm.PackageManager;
import android.os.Build;

public final class GattConnectionThread extends Thread {
    public final BluetoothTransport connection;
    /**
     * Other threads write this to stop the loop, and volatile makes the write visible here. It
     * starts false, so run() skips the loop unless the flag is set before the thread gets there.
     */
    public volatile boolean running = false;

    public GattConnectionThread(BluetoothTransport transport) {
        connection = transport;
    }

    /**
     * Creates the device and GATT client only when they are missing; once a gatt exists, this only
     * asks it to reconnect. With no adapter, or with the permission denied on API 31 and above,
     * nothing happens and gatt stays null.
     */
    public final void connectDevice() {
        if (connection.adapter != null) {
            if (connection.device == null)
                connection.device =
                        connection.adapter.getRemoteDevice(connection.address);

            if (connection.device != null) {
                if (connection.gatt == null) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                            ContextCompat.checkSelfPermission(connection.context, LookupStrings.decode("")) == PackageManager.PERMISSION_GRANTED) {
                        // autoConnect is true, and connection events go to the transport's
                        // dispatcher callback.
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
                    ContextCompat.checkSelfPermission(connection.context, ConstantTable.decode("")) == PackageManager.PERMISSION_GRANTED) {
                connection.gatt.connect();
                connection.log(LookupStrings.decode(""));
            }
        }
    }
    @Override
    public final void run() {
        super.run();

        // If this leaves gatt null, the loop below never runs and the thread goes straight to the
        // final log.
        connectDevice();

        // Each counter counts 200 ms polls, and its action fires on the poll after the counter
        // passes its limit. For example, limit 20 gives one connectDevice() every 22 polls, about
        // 4.4 s.
        int connectRounds = 0;
        int discoverRounds = 0;
        int reconnectRounds = 0;

        boolean block_mode = false;

        // Polls the connection every 200 ms until stopped or the gatt is gone
        while (running && connection.gatt != null) {
            if (block_mode) {
                // Block mode: only retry connect() while the state is 0 and no disconnect was requested
                if (connection.connectionState == 0 && !connection.disconnectRequested) {
                    // Limit 25 gives one reconnect() about every 27 polls (5.4 s). reconnectRounds
                    // carries over from the non-blocking mode and is not reset on the switch.
                    if (reconnectRounds > 25) {
                        reconnect();
                        reconnectRounds = 0;
                    } else {
                        reconnectRounds++;
                    }
                }
            } else {
                // notify() needs this thread's monitor, and it wakes any thread waiting on this
                // object for the first connection. block_mode is never reset, so this happens at
                // most once per run.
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
                        if (connectRounds > 20) {
                            connectDevice();
                            connectRounds = 0;
                        } else {
                            connectRounds++;
                        }
                    } else if (connection.connectionState == 1) {
                        // Start service discovery after a few rounds in this state
                        if (discoverRounds > 4) {
                            // While the state stays 1, discoverServices() is called every 6th poll
                            // (1.2 s), and again each time the state is still 1.
                            if (connection.gatt != null) {
                                connection.log(LookupStrings.decode(""));

                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                                        ContextCompat.checkSelfPermission(connection.context, ConstantTable.decode("")) == PackageManager.PERMISSION_GRANTED) {
                                    connection.gatt.discoverServices();
                                }
                            }
                            discoverRounds = 0;
                        } else {
                            discoverRounds++;
                        }
                    } else if (connection.connectionState == 0) {
                        if (!connection.disconnectRequested) {
                            // In state 0 with no disconnect requested, reconnect() runs every 10th
                            // poll (2 s).
                            if (reconnectRounds > 8) {
                                reconnect();
                                reconnectRounds = 0;
                            } else {
                                reconnectRounds++;
                            }
                        }
                    }
                }
            }

            if (running) {
                try {
                    // Any exception from sleep, including an interrupt, is ignored; only the loop
                    // condition stops the thread.
                    Thread.sleep(200);
                } catch (Exception e) { }
            }
        }

        connection.log(ConstantTable.decode(""));
    }
}
