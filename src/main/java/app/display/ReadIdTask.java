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
                // Gives up at once if a connect holds the lock. Runs on its own thread because it
                // sleeps 500 ms while holding the lock before reading the ID.
                if (ScaleConnection.lock.tryLock()) {
                    try {
                        Thread.sleep(500);
                        if (ScaleConnection.scaler != null) ScaleConnection.scaler.AclasReadId();
                    } catch (Throwable ignored) {
                    } finally {
                        ScaleConnection.lock.unlock();
                    }
                }
                break;
        }
    }

    private void noOp() {
    }
}
