/*
 * Receives scale library events for one session and forwards them to that session's handler. Data
 * frames refresh the watchdog's timestamp and retry count and post a WeightUpdate. Connect and
 * disconnect events start or cancel the timeout task and post a ScaleTask status. Errors are
 * posted as a formatted OpenTask message.
 */
package app.display;

import tasks.WeightUpdate;

import android.util.Log;

import com.example.scaler.AclasScaler;

public final class ScalerCallback implements AclasScaler.AclasScalerListener {
    public final DisplayController session;

   public ScalerCallback(DisplayController session) {
        this.session = session;
    }

    @Override
    public final void onRcvData(AclasScaler.WeightInfoNew win) {
        // Frames for an inactive screen are dropped without refreshing the timestamp.
        if (DisplayController.activeScreenId == session.screenId) {
            try {
                // These are set before the null check, so even an empty frame counts as a sign of
                // life for the watchdog.
                session.timestamp = System.currentTimeMillis();
                session.retryCount = 0;
                if (win == null) return;

                // Multi-Client UI Routing: Give the data to ONLY the currently active weighing device.
                String weight = "0.000";
                // Each field is read in its own try, so a failure loses only that value and it
                // keeps its default: "0.000", not stable, or "kg".
                try {
                    weight = win.toString();
                } catch (Throwable ignored) {}
                boolean stable = false;
                try {
                    stable = win.isStable;
                } catch (Throwable ignored) {}
                String unit = "kg";
                try {
                    unit = (win.unit != null) ? win.unit : "kg";
                } catch (Throwable ignored) {}

                session.handler.post(new WeightUpdate(session, weight, stable, unit));
            } catch (Throwable t) {
                Log.e("AclasScale", "Error handling scale data: " + t.getMessage());
            }
        }
    }

    @Override public final void onUpdateProcess(int progress, int total) {}

    @Override
    public final void onConnected() {
        try {

            session.timestamp = System.currentTimeMillis();
            // Removing the callback first leaves a single pending timeout, which fires 6000 ms
            // after the connect.
            session.handler.removeCallbacks(session.timeoutTask);
            session.handler.postDelayed(session.timeoutTask, 6000);

            session.handler.post(new ScaleTask(session, 6));
        } catch (Throwable t) {
            Log.e("AclasScale", "Error in onConnected: " + t.getMessage());
        }
    }

    @Override
    public final void onDisConnected() {
        try {
            // Cancelling the pending timeout stops the watchdog from starting reconnect retries
            // after a disconnect.
            session.handler.removeCallbacks(session.timeoutTask);
            session.handler.post(new ScaleTask(session, 7));
        }catch (Throwable t) {
            Log.e("AclasScale", "Error in onDisConnected: " + t.getMessage());
        }
    }

    @Override
    public final void onError(int code, String msg) {
        try {
            session.handler.post(new OpenTask(session, code, msg));
        }catch (Throwable t) {
            Log.e("AclasScale", "Error in onError: " + t.getMessage());
        }
    }
}
