package app.display;

import io.flutter.plugin.common.MethodChannel;

import sts.freshmarket.MainActivity;

public final class AclasEventNotifier implements Runnable {

    // 0: status, 1: device found, otherwise: error
    public final int type;

    public final MainActivity activity;

    public final int slot;
    public final String payload;   // status, device-info or error string

    public AclasEventNotifier(MainActivity activity, int slot, String payload, int type) {
        this.type     = type;
        this.activity = activity;
        this.slot     = slot;
        this.payload  = payload;
    }

    @Override
    public void run() {
        switch (type) {
            case 0: { // AclasStatus
                MethodChannel ch = activity.scaleChannel;
                if (ch != null) {
                    ch.invokeMethod("onAclasStatus", t4.s_2.c(new s4.c_2[]{
                            new s4.c_2("slot", slot),
                            new s4.c_2("status", payload)}));
                }
                break;
            }
            case 1: { // AclasDeviceFound
                MethodChannel ch = activity.scaleChannel;
                if (ch != null) {
                    ch.invokeMethod("onAclasDeviceFound", t4.s_2.c(new s4.c_2[]{
                            new s4.c_2("slot", slot),
                            new s4.c_2("deviceInfo", payload)}));
                }
                break;
            }
            default: { // AclasError
                MethodChannel ch = activity.scaleChannel;
                if (ch != null) {
                    ch.invokeMethod("onAclasError", t4.s_2.c(new s4.c_2[]{
                            new s4.c_2("slot", slot),
                            new s4.c_2("error", payload)}));
                }
                break;
            }
        }
    }
}
