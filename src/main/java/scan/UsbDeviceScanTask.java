package scan;

import com.example.scaler.AclasScaler;

import io.flutter.plugin.common.MethodChannel;

import java.util.List;

import sts.freshmarket.MainActivity;

/**
 * getAclasUsbDevices: the USB adapters the scale SDK's transport can open, in the order that
 * connectAclas's index refers to; answered on the UI thread.
 */
public final class UsbDeviceScanTask implements Runnable {
    public final int slot;
    public final int kind;
    public final MainActivity activity;
    public final MethodChannel.Result result;

    public UsbDeviceScanTask(int slot, int kind, MainActivity activity, MethodChannel.Result result) {
        this.slot = slot;
        this.kind = kind;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final void run() {
        List<String> names = AclasScaler.getUsbDeviceNames(activity);
        activity.runOnUiThread(() -> result.success(names));
    }
}
