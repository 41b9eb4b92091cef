package app.display;

import io.flutter.plugin.common.MethodChannel;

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
        MethodChannel ch = activity.scaleChannel;
        if (ch != null) {
            ch.invokeMethod("onAclasData", t4.s_2.c(new s4.c_2[]{
                    new s4.c_2("slot", slot),
                    new s4.c_2("weight", weight),
                    new s4.c_2("isStable", stable),
                    new s4.c_2("unit", unit)
            }));
        }
    }
}
