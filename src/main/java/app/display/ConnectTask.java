/*
 * Runs one of three scale actions picked by mode. Mode 0 reconnects the scaler from getScaler(3)
 * to the given port while holding the shared DisplayController lock. Mode 1 reports the port as
 * missing. Any other mode logs a found device and hands it to the activity's UI thread.
 */
package app.display;

import android.util.Log;

import com.example.scaler.AclasScaler;

import ui.UiCallbacks;
import sts.freshmarket.MainActivity;

public final class ConnectTask implements Runnable {
    public final int mode;
    public final DisplayController session;
    public final String port;

   public ConnectTask(DisplayController session, int mode, String port) {
        this.mode = mode;
        this.session = session;
        this.port = port;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                DisplayController.lock.lock();
                try {
                    // Set before connecting so that ScaleTask's Connected handler starts a single
                    // ID read.
                    session.readIdPending = true;

                    // Drop any existing connection before connecting to the given device.
                    AclasScaler scaler = session.getScaler(3);
                    scaler.AclasDisconnect();
                    Thread.sleep(400);
                    scaler.AclasConnect(port);

                } catch (Exception e) {
                    session.handler.post(new ErrorTask(session, e, 0));
                } finally {
                    // Cleared on success or failure, so a later reconnect can claim busy again
                    // with getAndSet.
                    DisplayController.busy.set(false);
                    DisplayController.lock.unlock(); // ALWAYS unlock
                }
                break;
            case 1:
                // OpenTask posts this mode when the UART device file does not exist.
                session.listener.onScaleError(session.screenId, "Port " + port + " missing");
                break;
            default:
                UiCallbacks callbacks = session.listener;
                int slot = session.screenId;
                Log.d("AclasScale", "Scale [" + slot + "] Device Found: " + port);
                MainActivity activity = (MainActivity) callbacks.activity;
                activity.runOnUiThread(new AclasEventNotifier(activity, slot, port, 1));
                break;
        }
    }
}
