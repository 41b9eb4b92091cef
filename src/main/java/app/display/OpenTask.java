package app.display;

import android.os.Handler;

import java.io.File;

/**
 * Argument order picks the mode. (path, session, baud) opens a UART port. (session, baud, path)
 * only reports an error, where ScalerCallback.onError passes the code as baudRate and the message
 * as portPath.
 */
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
                String p = portPath;
                DisplayController sess = session;
                Handler h = sess.handler;
                int b = baudRate;

                DisplayController.lock.lock();
                try {
                    // Software validation: Check if the UART device file actually exists.
                    File f = new File(p);
                    if (!f.exists()) {
                        h.post(new ConnectTask(sess, 1, p));
                        // Returning here still runs finally, so busy is cleared and the lock
                        // released.
                        return;
                    }

                    // Set only once the port file exists, so the ID read follows only a real
                    // connect attempt.
                    sess.readIdPending = true;

                    int ret = sess.getScaler(0).AclasConnect(p, b, 0);

                    // Results 0 and -4 are not reported. Any other value posts the UART
                    // no-response error.
                    if (ret != 0 && ret != -4) {
                        h.post(new ScaleTask(sess, 3));
                    }
                } catch (Exception e) {
                    h.post(new ErrorTask(sess, e, 2));
                } finally {
                    DisplayController.busy.set(false);
                    DisplayController.lock.unlock();
                }
                break;
            default:
                DisplayController c = session;
                c.listener.onScaleError(c.screenId, "Error (" + baudRate  + "): " + portPath);
                break;
        }
    }
}
