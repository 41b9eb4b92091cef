package app.display;

import com.example.scaler.AclasScaler;

public final class ScanListener implements AclasScaler.AclasBluetoothListener {
    public final ScaleConnection session;


   public ScanListener(ScaleConnection session) {
        this.session = session;
    }

    @Override
    public final void onSearchBluetooth(String info) {
        // Results for a screen that is no longer active are dropped. The rest are handed to the
        // session handler.
        if (ScaleConnection.activeScreenId == session.screenId) {
            session.handler.post(new ConnectTask(session, 2, info));
        }
    }

    @Override
    public final void onSearchFinish() {
        if (ScaleConnection.activeScreenId == session.screenId) session.handler.post(new ScaleTask(session, 5));
    }
}
