/*
 * Sends the outcome of a bulk transfer as one reply on a MethodChannel.Result, from run so that it
 * can be posted to the UI thread.
 */
package app.display;

import io.flutter.plugin.common.MethodChannel;

public final class TransferResultReport implements Runnable {
    public final int kind;
    public final int code;
    public final MethodChannel.Result result;

    public TransferResultReport(int code, MethodChannel.Result result, int type) {
        this.kind = type;
        this.code = code;
        this.result = result;
    }

    @Override
    public final void run() {
        int type = kind;
        int resultCode = code;
        MethodChannel.Result channelResult = result;

        switch (type) {
            case 0: {
                // Any count of zero or more counts as success, zero included; -1, for example,
                // replies with the message "Bulk transfer failed code: -1".
                if (resultCode >= 0) {
                    channelResult.success(Boolean.TRUE);
                } else {
                    channelResult.error("TRANSFER_FAILED", "Bulk transfer failed code: " + resultCode, null);
                }
                return;
            }
            case 1: {
                // Same test as kind 0, with a message that names the scale.
                if (resultCode >= 0) {
                    channelResult.success(Boolean.TRUE);
                } else {
                    channelResult.error("TRANSFER_FAILED", "Bulk transfer to scale failed code: " + resultCode, null);
                }
                return;
            }
            default:
                // Kind 2, set by the two-argument constructor, returns the raw code without any
                // success test.
                channelResult.success(resultCode);
        }
    }

    public TransferResultReport(MethodChannel.Result result, int code) {
        this.kind = 2;
        this.result = result;
        this.code = code;
    }
}
