package tasks;

import app.display.DisplayController;

import camera.stream.EventStreamHandler;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import sts.freshmarket.MainActivity;

/**
 * Kind 5 sends bytes (zero, tare) to the shared scaler when the target controller's slot is the
 * active one; 7 hands the plain USB scale's bytes to Dart; 8 reports the read loop's exception
 * there; 10 hands an EventStreamHandler's event to its sink.
 */
public final class MethodTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object value;

    public MethodTask(int kind, Object target, Object value) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 5: {
                DisplayController controller = (DisplayController) target;
                DisplayController.lock.lock();
                try {
                    if (DisplayController.activeScreenId == controller.screenId && DisplayController.scaler != null) {
                        DisplayController.scaler.AclasSendData((byte[]) value);
                    }
                } finally {
                    DisplayController.lock.unlock();
                }
                return;
            }
            case 7: {
                MethodChannel channel = ((MainActivity) target).scaleChannel;
                if (channel != null) channel.invokeMethod("onDataReceived", value);
                return;
            }
            case 8: {
                MethodChannel channel = ((MainActivity) target).scaleChannel;
                if (channel != null) channel.invokeMethod("onDisconnected", "USB Read Error: " + ((Exception) value).getMessage());
                return;
            }
            default: {
                EventChannel.EventSink sink = ((EventStreamHandler) target).eventSink;
                if (sink != null) sink.success(value);
            }
        }
    }
}
