package ui;

import app.display.AclasDataNotifier;
import app.display.AclasEventNotifier;

import sts.freshmarket.MainActivity;

/**
 * The scale controllers' link to Dart: status, error and weight reports end on the UI thread in
 * AclasEventNotifier and AclasDataNotifier, on the scale channel, with the slot.
 */
public final class UiCallbacks {
    public final int kind;
    public final Object activity;

    public UiCallbacks(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    public final void onScaleStatus(int slot, String status) {
        MainActivity mainActivity = (MainActivity) activity;
        mainActivity.runOnUiThread(new AclasEventNotifier(mainActivity, slot, status, 0));
    }

    public final void onScaleError(int slot, String error) {
        MainActivity mainActivity = (MainActivity) activity;
        mainActivity.runOnUiThread(new AclasEventNotifier(mainActivity, slot, error, 2));
    }

    public final void onScaleData(int slot, String weight, boolean stable, String unit) {
        MainActivity mainActivity = (MainActivity) activity;
        mainActivity.runOnUiThread(new AclasDataNotifier(mainActivity, slot, weight, stable, unit));
    }
}
