/*
 * Either opens a UART scale connection or reports a scale error, and the order of the
 * constructor's arguments picks which. Mode 0 checks that the device file exists, then connects at
 * the given baud rate while holding the shared lock and reports any failure. Mode 1 only formats
 * an error message.
 */
package app.display;

import java.io.File;

public final class OpenTask implements Runnable {
    public final int mode;
    public final String portPath;
    public final DisplayController session;
    public final int baudRate ;

    public OpenTask(String portPath, DisplayController session, int baudRate ) {
        mode=0;
        this.portPath = portPath;
        this.session = session;
        this.baudRate=baudRate;
    }

    /**
     * ScalerCallback.onError builds this mode, so baudRate holds the error code and portPath holds
     * the message: code 5 with message "timeout" gives "Error (5): timeout".
     */
    public OpenTask(DisplayController session, int baudRate, String portPath) {
        mode=1;
        this.session = session;
        this.baudRate=baudRate;
        this.portPath=portPath;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                DisplayController.lock.lock();
                try {
                    // Software validation: Check if the UART device file actually exists.
                    File portFile = new File(portPath);
                    if (!portFile.exists()) {
                        session.handler.post(new ConnectTask(session, 1, portPath));
                        // Returning here still runs the finally block, so busy is cleared and the
                        // lock is released.
                        return;
                    }

                    session.readIdPending = true;

                    int ret = session.getScaler(0).AclasConnect(portPath, baudRate, 0);

                    if (ret != 0 && ret != -4) {
                        session.handler.post(new ScaleTask(session, 3));
                    }
                } catch (Exception e) {
                    session.handler.post(new ErrorTask(session, e, 2));
                } finally {
                    DisplayController.busy.set(false);
                    DisplayController.lock.unlock();
                }
                break;
            default:
                session.listener.onScaleError(session.screenId, "Error (" + baudRate  + "): " + portPath);
                break;
        }
    }
}
