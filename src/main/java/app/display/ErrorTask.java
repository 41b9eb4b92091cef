/*
 * Reports an exception to the session listener as a scale error for its screen, with a prefix
 * picked by mode: 0 gives BLE (posted by ConnectTask), 1 gives USB, and any other value gives UART
 * (OpenTask posts 2).
 */
package app.display;

public final class ErrorTask implements Runnable {
    public final int mode;
    public final DisplayController session;
    public final Exception error;

   public ErrorTask(DisplayController session, Exception error, int mode) {
        this.mode = mode;
        this.session = session;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                session.listener.onScaleError(session.screenId, "BLE error: " + error.getMessage());
                break;
            case 1:
                session.listener.onScaleError(session.screenId, "USB failed: " + error.getMessage());
                break;
            default:
                session.listener
                        .onScaleError(session.screenId, "UART error: " + error.getMessage());
                break;
        }
    }
}
