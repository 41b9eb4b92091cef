package app.display;

import tasks.AclasUsbConnectTask;

import android.os.Handler;
import android.util.Log;

/**
 * Runs one scale action chosen by mode: 0 watchdog, 1 reconnect, 2 halt, 3 and 4 errors, 5 scan
 * finished, 6 connected. Any other mode reports disconnected.
 */
public final class ScaleTask implements Runnable {

    public final int mode;
    public final DisplayController session;

    public ScaleTask(DisplayController session, int mode) {
        this.mode = mode;
        this.session = session;
    }

    @Override
    public final void run() {
        int slot;
        switch (mode) {
            case 0: //watchdog
                DisplayController sess = session;
                Handler h = sess.handler;
                int current = DisplayController.activeScreenId;
                slot = sess.screenId;

                // The watchdog does nothing for a screen that is not active, and it does not
                // re-arm itself in that case.
                if (current == slot && DisplayController.scaler != null) {
                    long now = System.currentTimeMillis();

                    // A timestamp of 0 means no data has arrived yet. Example: the watchdog is
                    // armed at connect, and the first check 6 s later sees age 6000, which is
                    // under 8000, so it re-arms. If the scale stays silent, the next check at 12 s
                    // sees 12000 and retries.
                    if ((sess.timestamp == 0 || (now - sess.timestamp) > 8000)) {
                        // Every received frame resets retryCount, so maxRetries caps consecutive
                        // silent checks, not total retries.
                        if (sess.retryCount < sess.maxRetries) {
                            sess.retryCount++;
                            Log.w("AclasScale", "Slot [" + slot + "] Watchdog: No data received. Retrying connection...");
                            // Reconnect runs on its own thread because it sleeps and must not
                            // block the handler.
                            new Thread(new ScaleTask(sess, 1)).start(); // Spawn reconnectAfresh thread
                        } else {
                            Log.w("AclasScale", "Slot [" + slot + "] Watchdog: Scale unresponsive or physically disconnected. Stopping native stream.");
                            sess.stop();
                            h.post(new ScaleTask(sess, 4)); // Post error to UI
                        }
                    } else {
                        h.postDelayed(sess.timeoutTask, 6000);
                    }
                }
                break;
            case 1: //reconnectAfresh
                DisplayController sess1 = session;
                try {
                    sess1.stop();
                    Thread.sleep(1000);

                    switch (sess1.scalerType) {
                        case 0:
                            if (sess1.source != null) sess1.connectPath(9600, sess1.source);
                            break;
                        case 1:
                            int idx = sess1.lastIndex;
                            // busy is cleared in the finally blocks of ConnectTask and OpenTask.
                            // If it is already set, another connect is in flight and this retry is
                            // skipped.
                            if (!DisplayController.busy.getAndSet(true)) {
                                sess1.lastIndex = idx;
                                new Thread(new AclasUsbConnectTask(idx, 2, sess1)).start();
                            }
                            break;
                        case 3:
                            if (sess1.source != null) sess1.connect(sess1.source);
                            break;
                    }
                } catch (Throwable t) {
                    Log.e("AclasScale", "Error in reconnectAfresh: " + t.getMessage());
                }
                return;
            case 2: //halt
                DisplayController sess2 = session;

                // tryLock means halting never waits behind a connect. If the lock is held, no
                // disconnect happens.
                if (DisplayController.lock.tryLock()) {
                    try {
                        // The scaler is shared, so only the active screen may disconnect it.
                        if (DisplayController.activeScreenId == sess2.screenId) {
                            if (DisplayController.scaler != null) DisplayController.scaler.AclasDisconnect();
                            Log.d("AclasScale", "Slot [" + sess2.screenId + "] released native hardware");
                        }
                    } catch (Exception ignored) {}
                    finally { DisplayController.lock.unlock(); }
                }
                break;
            case 3: //errorUart
                DisplayController c = session;
                c.listener
                        .onScaleError(c.screenId, "UART: No response from scale");
                break;
            case 4: //errorWatchdog
                DisplayController c1 = session;
                c1.listener.onScaleError(c1.screenId, "Scale physically disconnected or unpowered.");
                break;
            case 5: //eventScanEn
                DisplayController c2 = session;
                c2.listener.onScaleStatus(c2.screenId, "BLE Scan Finished");
                break;
            case 6://eventConEn
                DisplayController c4 = session;
                c4.listener.onScaleStatus(c4.screenId, "Connected");
                // The connect tasks set readIdPending. Clearing it here makes the ID read run once per
                // connect.
                if (c4.readIdPending) {
                    c4.readIdPending = false;
                    new Thread(new ReadIdTask(0)).start();
                }
                break;
            default://eventDisconnected
                DisplayController c3 = session;
                c3.listener.onScaleStatus(c3.screenId, "Disconnected");
                break;
        }
    }
}
