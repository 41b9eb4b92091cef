/*
 * Carries one non-weight scale event and, when run, reports it to Dart over the activity's scale
 * channel. The type decides which method is invoked and which key the payload string goes under.
 * Slot is sent with every event.
 */
package app.display;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.collections.MapsKt;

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
        // Only 0 and 1 are matched. Any other value, negative or large, falls to the error branch,
        // which sends the payload under "error".
        switch (type) {
            case 0: { // AclasStatus
                // Each branch reads the channel again and skips the call when it is null, so an
                // event raised with no channel attached is lost without notice.
                MethodChannel ch = activity.scaleChannel;
                if (ch != null) {
                    ch.invokeMethod("onAclasStatus", MapsKt.hashMapOf(new Pair[]{
                            new Pair("slot", slot),
                            new Pair("status", payload)}));
                }
                break;
            }
            case 1: { // AclasDeviceFound
                MethodChannel ch = activity.scaleChannel;
                if (ch != null) {
                    ch.invokeMethod("onAclasDeviceFound", MapsKt.hashMapOf(new Pair[]{
                            new Pair("slot", slot),
                            new Pair("deviceInfo", payload)}));
                }
                break;
            }
            default: { // AclasError
                MethodChannel ch = activity.scaleChannel;
                if (ch != null) {
                    ch.invokeMethod("onAclasError", MapsKt.hashMapOf(new Pair[]{
                            new Pair("slot", slot),
                            new Pair("error", payload)}));
                }
                break;
            }
        }
    }
}
