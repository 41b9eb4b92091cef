/*
 * Runs scaler actions on the given looper's thread, chosen by the message's what value. 0 calls
 * the read-tare method, 1 resets the receive thread and clears waiting, 2 reconnects to the stored
 * device address, 3 disconnects and 4 reports an error. Any other value does nothing.
 */
package com.example.scaler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.strings.StringDecoder;

import app.profile.ConstantTable;

class ScalerMessageHandler extends Handler {
    final AclasScaler scaler;

    public ScalerMessageHandler(AclasScaler scaler, Looper looper) {
        super(looper);
        this.scaler = scaler;
    }

    @Override
    public void handleMessage(Message msg) {
        switch(msg.what) {
            case 0:
                this.scaler.AclasReadTareValue();
                return;
            case 1:
                // The reset is skipped when there is no receive thread, but waiting is cleared
                // either way.
                if (AclasScaler.getReceiveThread(this.scaler) != null) {
                    ReceiveThread.reset(AclasScaler.getReceiveThread(this.scaler));
                }

                AclasScaler.setWaiting(this.scaler, false);
                return;
            case 2:
                // Reconnect to the last device
                StringBuilder message = (new StringBuilder()).insert(0, ConstantTable.b(""));
                AclasScaler.log(this.scaler, message.append(AclasScaler.getDeviceAddress(this.scaler)).toString());
                AclasScaler.reconnect(this.scaler, AclasScaler.getDeviceAddress(this.scaler));
                return;
            case 3:
                AclasScaler.log(this.scaler, StringDecoder.a(""));
                this.scaler.AclasDisconnect();
                return;
            case 4:
                if (AclasScaler.getListener(this.scaler) != null) {
                    // arg1 holds the error code and obj the message text, which must be a String
                    // for this cast. With no listener, the error is dropped.
                    AclasScaler.getListener(this.scaler).onError(msg.arg1, (String)msg.obj);
                }
                break;
        }

    }
}
