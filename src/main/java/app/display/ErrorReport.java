/*
 * Turns an exception into one error reply on a Flutter MethodChannel.Result, picking the error
 * code and message by kind. The work sits in run so the reply can be posted to another thread, for
 * example through runOnUiThread or a Handler, instead of being sent where the failure was caught.
 * Kinds 0 and 1 send no details. Kinds 2, 3 and any other kind attach
 * ErrorMapper.toDetails(exception).
 */
package app.display;

import dev.steenbakker.mobile_scanner.AlreadyStarted;
import dev.steenbakker.mobile_scanner.CameraError;
import dev.steenbakker.mobile_scanner.NoCamera;

import errors.ErrorMapper;

import io.flutter.plugin.common.MethodChannel;

public final class ErrorReport implements Runnable {
    public final int kind;
    public final MethodChannel.Result result;
    public final Exception error;

    public ErrorReport(MethodChannel.Result result, Exception error, int type) {
        this.kind = type;
        this.result = result;
        this.error = error;
    }

    @Override
    public final void run() {
        int type = kind;
        Exception exception = error;
        MethodChannel.Result channelResult = result;

        switch (type) {
            case 0:
                channelResult.error("SDK_ERROR", exception.getMessage(), null);
                return;
            case 1:
                // Kind 1 ignores the exception's own message and picks a fixed text by the
                // exception's class; an exception of any other class gets the generic text.
                if (exception instanceof AlreadyStarted) {
                    channelResult.error("MobileScanner", "Called start() while already started", null);
                } else if (exception instanceof CameraError) {
                    channelResult.error("MobileScanner", "Error occurred when setting up camera!", null);
                } else if (exception instanceof NoCamera) {
                    channelResult.error("MobileScanner", "No camera found or failed to open camera!", null);
                } else {
                    channelResult.error("MobileScanner", "Unknown error occurred.", null);
                }
                return;
            case 2:
                channelResult.error("connect_error", exception.getMessage(), ErrorMapper.toDetails(exception));
                return;
            case 3:
                channelResult.error("write_error", exception.getMessage(), ErrorMapper.toDetails(exception));
                return;
            default:
                channelResult.error("write_error", exception.getMessage(), ErrorMapper.toDetails(exception));
        }
    }

    /**
     * This shorter form fixes kind at 1, the scanner mapping, so callers pass no kind.
     */
    public ErrorReport(Exception error, MethodChannel.Result result) {
        this.kind = 1;
        this.error = error;
        this.result = result;
    }
}
