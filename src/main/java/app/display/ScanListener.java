/*
 * Handles Bluetooth scan events only while this session's screen is active. Each found device is
 * posted as a ConnectTask that logs it and notifies the activity, and the end of a scan posts the
 * "BLE Scan Finished" status.
 */
package app.display;

import com.example.scaler.AclasScaler;

public final class ScanListener implements AclasScaler.AclasBluetoothListener {
    public final DisplayController session;


   public ScanListener(DisplayController session) {
        this.session = session;
    }

    @Override
    public final void onSearchBluetooth(String info) {
        if (DisplayController.activeScreenId == session.screenId) {
            session.handler.post(new ConnectTask(session, 2, info));
        }
    }

    @Override
    public final void onSearchFinish() {
        if (DisplayController.activeScreenId == session.screenId) session.handler.post(new ScaleTask(session, 5));
    }
}
