/*
 * Reacts to Bluetooth broadcasts for a shared `BluetoothTransport`, with `kind` choosing the
 * handler. Kind 0 logs, calls `stopDiscovery(false)` and sends the listener code 1 with no
 * payload. Any other kind reads a device and its extras from the intent and records a field map in
 * `seenDevices` under the device address. It then builds an id from name, type description and
 * address, and reports it to the listener with code 0 when the id passes `matchesKeyword`.
 * `deviceNames` holds the ids already seen, so each new id is stored only once.
 */
package app.bluetooth;

import util.ProviderAuthority;

import androidx.core.content.PermissionChecker;
import support.StringResolver;

import app.strings.LookupStrings;

import app.profile.ConstantTable;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Build;

import java.util.HashMap;
import java.util.regex.Pattern;

public final class DeviceEventReceiver extends BroadcastReceiver {
    public final int kind;
    public final BluetoothTransport transport;

    public DeviceEventReceiver(BluetoothTransport transport, int kind) {
        this.kind = kind;
        this.transport = transport;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 0:
                this.transport.log(LookupStrings.decode(""));
                this.transport.stopDiscovery(false);
                ConnectionListener connectionListener = this.transport.listener;
                if (connectionListener != null) {
                    connectionListener.onRecv(1, null);
                    return;
                }
                return;
            default:
                // On Android 12 and later, the broadcast is ignored unless the permission is
                // granted.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || PermissionChecker.checkSelfPermission(this.transport.context, StringResolver.decode("")) == PermissionChecker.PERMISSION_GRANTED) {
                    HashMap<String, String> deviceInfo = new HashMap();
                    BluetoothDevice device = intent.getParcelableExtra(ConstantTable.decode(""));
                    BaseBundle extras = intent.getExtras();
                    // `String.valueOf` turns a missing extra into the text "null". This value is
                    // also appended to the listener message.
                    String extraValue = String.valueOf(extras.get(StringResolver.decode("")));
                    deviceInfo.put(ConstantTable.decode(""), extraValue);
                    String deviceName = device.getName();
                    // A device with no name gets a fixed placeholder in the map.
                    deviceInfo.put(StringResolver.decode(""), deviceName == null ? ConstantTable.decode("") : deviceName);
                    deviceInfo.put(StringResolver.decode(""), String.valueOf(extras.get(ConstantTable.decode(""))));
                    deviceInfo.put(StringResolver.decode(""), device.getBondState() == BluetoothDevice.BOND_BONDED ? ConstantTable.decode("") : StringResolver.decode(""));
                    String extraString = extras.getString("");
                    String key = ConstantTable.decode("");
                    // A missing value gets a default label. A value matching the pattern is
                    // parsed, and 1, 2 and 3 each get their own label while any other number gets
                    // a fallback. Values that don't match are stored unchanged.
                    if (extraString == null) {
                        extraString = StringResolver.decode("");
                    } else if (Pattern.compile(LookupStrings.decode("")).matcher(extraString).matches()) {
                        int extraNumber = Integer.valueOf(extraString).intValue();
                        if (extraNumber == 1) {
                            extraString = ConstantTable.decode("");
                        } else if (extraNumber == 2) {
                            extraString = LookupStrings.decode("");
                        } else if (extraNumber != 3) {
                            extraString = LookupStrings.decode("");
                        } else {
                            extraString = ConstantTable.decode("");
                        }
                    }
                    deviceInfo.put(key, extraString);
                    deviceInfo.put(ConstantTable.decode(""), device.getAddress());
                    // Keyed by address, so a later broadcast for the same device replaces its
                    // earlier map.
                    this.transport.seenDevices.put(device.getAddress(), deviceInfo);
                    int deviceType = device.getType();
                    StringBuilder sb = new StringBuilder();
                    // For example, name "X", type text D and address A give the id "X" + D + A.
                    // The type text comes from `describeType` and also depends on the name.
                    String deviceId = sb.append(deviceName == null ? StringResolver.decode("") : deviceName).append(BluetoothTransport.describeType(deviceType, deviceName)).append(device.getAddress()).toString();
                    if (!this.transport.deviceNames.contains(deviceId)) {
                        if (BluetoothTransport.matchesKeyword(this.transport, deviceId)) {
                            // New matching ids go to the front of the list, so the most recent
                            // sighting comes first.
                            this.transport.deviceNames.add(0, deviceId);
                            if (this.transport.listener != null) {
                                // Reassigning `deviceId` means the log line below shows the
                                // listener message form whenever one was sent.
                                deviceId = ProviderAuthority.startBuilder(0, deviceId).append(ConstantTable.decode("")).append(extraValue).toString();
                                this.transport.listener.onRecv(0, deviceId);
                            }
                        }
                    } else if (BluetoothTransport.matchesKeyword(this.transport, deviceId) && this.transport.listener != null) {
                        deviceId = ProviderAuthority.startBuilder(0, deviceId).append(StringResolver.decode("")).append(extraValue).toString();
                        this.transport.listener.onRecv(0, deviceId);
                    }
                    // Logs the size of the id list and the last id handled.
                    this.transport.log(new StringBuilder().insert(0, ConstantTable.decode("")).append(this.transport.deviceNames.size()).append(StringResolver.decode("")).append(deviceId).toString());
                    return;
                }
                return;
        }
    }
}
