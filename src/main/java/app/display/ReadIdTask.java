/*
 * Reads the scale ID once after a connect. Mode 0 tries the shared lock without waiting and skips
 * the read if the lock is held; otherwise it waits 500 ms, calls AclasReadId and swallows any
 * failure.
 */
package app.display;

public final class ReadIdTask implements Runnable {

    public final int mode;

   public ReadIdTask(int mode) {
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                if (DisplayController.lock.tryLock()) {
                    try {
                        Thread.sleep(500);
                        if (DisplayController.scaler != null) DisplayController.scaler.AclasReadId();
                    } catch (Throwable ignored) {
                    } finally {
                        DisplayController.lock.unlock();
                    }
                }
                break;
        }
    }

    private void noOp() {
    }
}
