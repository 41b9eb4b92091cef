/*
 * Raw-byte transport contract: init with a context and listener, connect to a target, read and
 * write bytes, then close.
 */
package app.bluetooth;

import android.content.Context;

public interface Transport {
    int connect(String target);

    void close();

    int init(Context context, ConnectionListener listener);

    boolean isConnected();

    int read(byte[] buffer, int length, int timeout);

    void setDebug(boolean debug);

    int type();

    int write(byte[] data);
}
