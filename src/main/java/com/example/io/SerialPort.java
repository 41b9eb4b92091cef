/*
 * Implements the transport over a serial device node through a native open and close. connect
 * parses a location string, makes sure the node can be read and written, opens it and wraps the
 * descriptor in input and output streams. read and write use those streams, and any I/O error
 * closes the port. The listener stored by init hears about connecting, the connect result and
 * disconnects, and only if it is set.
 */
package com.example.io;

import android.content.Context;
import android.util.Log;

import app.bluetooth.ConnectionListener;
import app.bluetooth.Transport;
import app.profile.ConstantTable;

import app.strings.StringDecoder;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SerialPort implements Transport {
    public boolean opened = false;
    public ConnectionListener listener;
    public FileInputStream input = null;
    public FileOutputStream output = null;
    /**
     * Descriptor from the native open, shared by both streams.
     */
    public FileDescriptor fileDescriptor;

    public native void closeDev();
    private static native FileDescriptor openDev(String path, int baudrate, int flags);

    static {
        // Loads the native library behind openDev and closeDev once, when the class initializes,
        // before any native call can run.
        System.loadLibrary(StringDecoder.a(""));
    }

    @Override
    public int connect(String devLocation) {
        // Parts after splitting: device path, then an optional baud rate, then optional open
        // flags.
        String[] devLocationStrs = devLocation.split(ConstantTable.b(""));
        if (devLocationStrs.length < 1) {
            return -1;
        }
        String devName = devLocationStrs[0];
        File device = new File(devName);
        if (!device.exists()) {
            return -1;
        }
        if (!device.canRead() || !device.canWrite()) {
            // Device node not accessible: run the helper process on it and check again
            try {
                Process process = Runtime.getRuntime().exec(StringDecoder.a(""));
                String command = new StringBuilder().insert(0, ConstantTable.b(""))
                        .append(device.getAbsolutePath()).append(StringDecoder.a("")).toString();
                process.getOutputStream().write(command.getBytes());
                // -2 means the helper failed or exited non-zero, or the node is still not
                // accessible. -1 means a missing node or a failed open.
                if (process.waitFor() != 0 || !device.canRead() || !device.canWrite()) {
                    return -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return -2;
            }
        }
        if (listener != null) {
            listener.onConnecting();
        }
        // The defaults are 115200 baud and flags 0. For example, path plus 9600 gives 9600 baud
        // with flags 0. A non-numeric part throws NumberFormatException after onConnecting has
        // already fired.
        int baudrate = devLocationStrs.length > 1 ? Integer.parseInt(devLocationStrs[1]) : 115200;
        int flags = devLocationStrs.length > 2 ? Integer.parseInt(devLocationStrs[2]) : 0;
        int res = 0;
        // A null descriptor gives -1 and leaves the streams unset. The listener receives the same
        // code that connect returns.
        fileDescriptor = openDev(devName, baudrate, flags);
        if (fileDescriptor == null) {
            Log.e("", ConstantTable.b(""));
            res = -1;
        } else {
            input = new FileInputStream(fileDescriptor);
            output = new FileOutputStream(fileDescriptor);
            opened = true;
        }
        if (listener != null) {
            listener.onConnectFinished(res);
        }
        return res;
    }

    @Override
    public void close() {
        // The native close runs first. If closing the input stream throws, the output close is
        // skipped, but both references are still cleared and onDisconnect still fires.
        closeDev();
        opened = false;
        try {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        input = null;
        output = null;
        if (listener != null) {
            listener.onDisconnect();
        }
    }

    @Override
    public int write(byte[] data) {
        if (output == null) {
            return -1;
        }
        try {
            output.write(data);
            // FileOutputStream.write either writes the whole array or throws, so success reports
            // the full length.
            return data.length;
        } catch (IOException e) {
            e.printStackTrace();
            // A failed write closes the whole port, so callers must connect again after this -1.
            close();
            return -1;
        }
    }

    @Override
    public int read(byte[] buffer, int bufSize, int timeout) {
        if (input == null) {
            return -1;
        }
        int bytesRecv = 0;
        try {
            int readCount;
            int tryCount = timeout / 10;
            do {
                readCount = input.read(buffer, bytesRecv, bufSize - bytesRecv);
                if (readCount > 0) {
                    bytesRecv += readCount;
                    if (bytesRecv < bufSize) {
                        tryCount = timeout / 10;
                        continue;
                    }
                    break;
                }
                tryCount--;
                if (tryCount <= 0) continue;
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (tryCount > 0);
            // When nothing arrived, the last read result is returned: 0, or -1 at end of stream.
            // -2 means an I/O error, and the port has been closed.
            if (bytesRecv <= 0) {
                bytesRecv = readCount;
            }
        } catch (IOException e) {
            e.printStackTrace();
            close();
            return -2;
        }
        return bytesRecv;
    }

    @Override
    public boolean isConnected() {
        // Reflects only the flag that connect sets and that close and init clear.
        return opened;
    }

    @Override
    public int init(Context context, ConnectionListener listenerParam) {
        listener = listenerParam;
        opened = false;
        input = null;
        output = null;
        return 0;
    }

    @Override
    public int type() {
        return 0;
    }

    @Override
    public void setDebug(boolean flag) {}
}
