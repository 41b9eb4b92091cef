/*
 * One runnable covers the scale session's background and status work, picked by mode: a data
 * watchdog, a full reconnect, releasing the hardware, and posting error or status messages to the
 * session listener. The watchdog starts the reconnect on its own thread. Once retries run out, it
 * stops the session and posts the disconnect error instead.
 */
package app.display;

import tasks.AclasUsbConnectTask;

import android.util.Log;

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
                int current = DisplayController.activeScreenId;
                slot = session.screenId;

                // The check only runs for the active screen's session while the static scaler is
                // set; in any other case nothing is rescheduled here.
                if (current == slot && DisplayController.scaler != null) {
                    long now = System.currentTimeMillis();

                    // Data counts as stale when no frame has arrived or the last one is more than
                    // 8000 ms old: a frame at 10000 checked at 19000 is 9000 ms old and counts as
                    // silent.
                    if ((session.timestamp == 0 || (now - session.timestamp) > 8000)) {
                        // Every received frame resets retryCount, so maxRetries caps consecutive
                        // silent checks, not total retries.
                        if (session.retryCount < session.maxRetries) {
                            session.retryCount++;
                            Log.w("AclasScale", "Slot [" + slot + "] Watchdog: No data received. Retrying connection...");
                            // A separate thread is used because the reconnect sleeps 1000 ms. The
                            // timeout is not reposted here; ScalerCallback.onConnected posts it
                            // again after a connect.
                            new Thread(new ScaleTask(session, 1)).start(); // Spawn reconnectAfresh thread
                        } else {
                            Log.w("AclasScale", "Slot [" + slot + "] Watchdog: Scale unresponsive or physically disconnected. Stopping native stream.");
                            session.stop();
                            session.handler.post(new ScaleTask(session, 4)); // Post error to UI
                        }
                    } else {
                        // The data is fresh, so the check repeats in 6000 ms.
                        session.handler.postDelayed(session.timeoutTask, 6000);
                    }
                }
                break;
            case 1: //reconnectAfresh
                try {
                    session.stop();
                    Thread.sleep(1000);

                    // Scaler type 0 reconnects over UART at 9600 baud, type 1 over USB using the
                    // last index, and type 3 through connect; any other type stays stopped.
                    switch (session.scalerType) {
                        case 0:
                            if (session.source != null) session.connectPath(9600, session.source);
                            break;
                        case 1:
                            int idx = session.lastIndex;
                            // getAndSet claims busy atomically, so no USB connect starts while
                            // another connect holds it.
                            if (!DisplayController.busy.getAndSet(true)) {
                                session.lastIndex = idx;
                                new Thread(new AclasUsbConnectTask(idx, 2, session)).start();
                            }
                            break;
                        case 3:
                            if (session.source != null) session.connect(session.source);
                            break;
                    }
                } catch (Throwable t) {
                    Log.e("AclasScale", "Error in reconnectAfresh: " + t.getMessage());
                }
                return;
            case 2: //halt
                // tryLock skips the release if a connect holds the lock, and the disconnect runs
                // only if this session is still the active screen.
                if (DisplayController.lock.tryLock()) {
                    try {
                        if (DisplayController.activeScreenId == session.screenId) {
                            if (DisplayController.scaler != null) DisplayController.scaler.AclasDisconnect();
                            Log.d("AclasScale", "Slot [" + session.screenId + "] released native hardware");
                        }
                    } catch (Exception ignored) {}
                    finally { DisplayController.lock.unlock(); }
                }
                break;
            case 3: //errorUart
                session.listener
                        .onScaleError(session.screenId, "UART: No response from scale");
                break;
            case 4: //errorWatchdog
                session.listener.onScaleError(session.screenId, "Scale physically disconnected or unpowered.");
                break;
            case 5: //eventScanEn
                session.listener.onScaleStatus(session.screenId, "BLE Scan Finished");
                break;
            case 6://eventConEn
                session.listener.onScaleStatus(session.screenId, "Connected");
                // The connect tasks set readIdPending. Clearing it here makes the ID read run once per
                // connect.
                if (session.readIdPending) {
                    session.readIdPending = false;
                    new Thread(new ReadIdTask(0)).start();
                }
                break;
            // Mode 7, which ScalerCallback.onDisConnected posts.
            default://eventDisconnected
                session.listener.onScaleStatus(session.screenId, "Disconnected");
                break;
        }
    }
}
