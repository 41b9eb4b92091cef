/*
 * Carries one scale reading and, when run, sends it to Dart as a data call on the activity's scale
 * channel. The map holds four entries: slot, weight string, stability flag and unit.
 */
package app.display;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import sts.freshmarket.MainActivity;

public final class AclasDataNotifier implements Runnable {

    public final MainActivity activity;
    public final int slot;
    public final String weight;
    public final boolean stable;
    public final String unit;

    public AclasDataNotifier(MainActivity activity, int slot, String weight, boolean stable, String unit) {
        this.activity = activity;
        this.slot = slot;
        this.weight = weight;
        this.stable = stable;
        this.unit = unit;
    }

    @Override
    public void run() {
        // The channel is read when the task runs, not when it is built. If the channel is null at
        // that moment, the reading is dropped with no error.
        MethodChannel ch = activity.scaleChannel;
        if (ch != null) {
            ch.invokeMethod("onAclasData", MapsKt.hashMapOf(new Pair[]{
                    new Pair("slot", slot),
                    new Pair("weight", weight),
                    new Pair("isStable", stable),
                    new Pair("unit", unit)
            }));
        }
    }
}
