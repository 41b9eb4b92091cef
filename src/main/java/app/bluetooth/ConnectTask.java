/*
 * Opens a Bluetooth link or waits for bonding, choosing between the two by `kind`, and returns the
 * outcome as a `Boolean`. Kind 0 tries up to `connectAttempts` times to open an RFCOMM socket to
 * the transport's device, storing the socket, its streams and the `connected` flag on the shared
 * `BluetoothTransport`. Any other kind invokes a method found by reflection on `remoteDevice`,
 * then polls its bond state. Both paths block with `Thread.sleep`, so the task is meant to run on
 * a worker thread, for example through an executor.
 */
package app.bluetooth;

import androidx.core.content.PermissionChecker;
import support.StringResolver;

import app.strings.LookupStrings;
import app.strings.StringDecoder;

import app.profile.ConstantTable;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.Callable;

public final class ConnectTask implements Callable {
    /**
     * Branch selector: 0 runs the connect loop, and every other value runs the bonding wait.
     */
    public final int kind;
    public final BluetoothTransport transport;

    public ConnectTask(BluetoothTransport transport, int kind) {
        this.kind = kind;
        this.transport = transport;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        switch (this.kind) {
            case 0:
                // Attempt budget. With `connectAttempts` 3, attempts run while `remaining` is 3, 2
                // and 1, then the loop returns false at 0. A budget of 0 or less returns false
                // without trying.
                int remaining = this.transport.connectAttempts;
                boolean success = false;
                while (true) {
                    // Computed before the check so the log line reports how many attempts are left
                    // after this one.
                    int next = remaining - 1;
                    if (remaining > 0) {
                        // Clears the transport's stream flags before each attempt so nothing from
                        // an earlier try carries over.
                        this.transport.reading = false;
                        this.transport.writing = false;
                        this.transport.closing = false;
                        try {
                            // From Android 12 a runtime permission check applies. If it is denied,
                            // the attempt counts as a failure and is retried after the pause.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || PermissionChecker.checkSelfPermission(this.transport.context, ConstantTable.decode("")) == PermissionChecker.PERMISSION_GRANTED) {
                                // The device is resolved from `address` only once and is then
                                // reused by later attempts and later calls.
                                if (this.transport.device == null) {
                                    this.transport.device = this.transport.adapter.getRemoteDevice(this.transport.address);
                                }
                                UUID uuid = UUID.fromString("");
                                // On API 10 and above the insecure socket variant is used.
                                if (BluetoothTransport.sdkVersion >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                                    this.transport.socket = this.transport.device.createInsecureRfcommSocketToServiceRecord(uuid);
                                } else {
                                    this.transport.socket = this.transport.device.createRfcommSocketToServiceRecord(uuid);
                                }
                                // Blocks until the link is up or throws. A throw goes to the catch
                                // below, which logs it and calls `disconnect`.
                                this.transport.socket.connect();
                                BluetoothSocket socket = this.transport.socket;
                                OutputStream outputStream = null;
                                InputStream inputStream;
                                // Each stream is fetched on its own. A failure there is only
                                // printed and leaves that stream field null, while `connected` is
                                // still set to true.
                                if (socket != null) {
                                    try {
                                        inputStream = socket.getInputStream();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        inputStream = null;
                                    }
                                } else {
                                    inputStream = null;
                                }
                                this.transport.inputStream = inputStream;
                                BluetoothSocket outputSocket = this.transport.socket;
                                if (outputSocket != null) {
                                    try {
                                        outputStream = outputSocket.getOutputStream();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                this.transport.outputStream = outputStream;
                                this.transport.connected = true;
                                success = true;
                            } else {
                                success = false;
                            }
                        } catch (Exception e) {
                            // Tears down whatever partial state this attempt left before the next
                            // try.
                            this.transport.log(new StringBuilder().insert(0, LookupStrings.decode("")).append(e.toString()).toString());
                            this.transport.disconnect();
                            success = false;
                        }
                        // Logged after every attempt with the outcome, the configured count, the
                        // attempts left and `useBle`.
                        this.transport.log(new StringBuilder().insert(0, ConstantTable.decode("")).append(success).append(ConstantTable.decode("")).append(this.transport.connectAttempts).append(ConstantTable.decode("")).append(next).append(ConstantTable.decode("")).append(this.transport.useBle).toString());
                        if (!success) {
                            try {
                                // A one-second pause between failed attempts. With a budget of 3,
                                // the worst case is three tries and three seconds of sleep.
                                Thread.sleep(1000);
                            } catch (Exception e) {
                                // Cancelled while waiting: no more attempts
                                return Boolean.valueOf(success);
                            }
                            remaining = next;
                            continue;
                        }
                    }
                    // Reached either on success or once the budget is used up.
                    return Boolean.valueOf(success);
                }
            default:
                boolean ok = false;
                // Uses `remoteDevice`, which is a different field from the `device` used by kind
                // 0. When it is null the result is false.
                BluetoothDevice lastDevice = this.transport.remoteDevice;
                if (lastDevice != null) {
                    try {
                        // Looks up a public no-argument method on the device's runtime class and
                        // invokes it. Any failure in the lookup, the invoke or the cast falls to
                        // the catch and yields false.
                        Method reflectedMethod = lastDevice.getClass().getMethod(StringDecoder.decode(""), null);
                        ((Boolean) reflectedMethod.invoke(lastDevice, null)).booleanValue();
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || PermissionChecker.checkSelfPermission(this.transport.context, ConstantTable.decode("")) == PermissionChecker.PERMISSION_GRANTED) {
                            // Poll the bond state for up to 150 rounds of 50 ms
                            int attempts = 150;
                            while (true) {
                                // Tests the value before decrementing it, so the bond state is
                                // read at most 150 times.
                                int attemptsLeft = attempts;
                                attempts = attemptsLeft - 1;
                                if (attemptsLeft <= 0) {
                                    break;
                                }
                                // Only `BOND_BONDED` counts as success. Any other state keeps the
                                // poll going.
                                if (this.transport.remoteDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                                    ok = true;
                                    this.transport.log(StringResolver.decode(""));
                                    break;
                                }
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return Boolean.valueOf(ok);
        }
    }
}
