/*
 * Runs one job on the shared MainActivity, chosen by taskKind, and reads the activity's fields at
 * run time instead of capturing them when the task is built. The scale read loop keeps going while
 * activity.scaleReading is set and both a connection and an IN endpoint are present. Each result
 * of that loop (bytes, a disconnect or an exception) goes to the UI thread as a new task, so the
 * channel calls happen there. Kind 3 is the disconnect report that the loop queues, and kind 1 is
 * queued by ResultProducer kind 0.
 */
package app.display;

import tasks.MethodTask;

import zcs.ZcsPrinterHelper;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

import java.util.Arrays;

import sts.freshmarket.MainActivity;

/**
 * Kind 0 initialises the SDK. Kind 1 reports ad completion. Kind 2 runs the scale read loop. Kind
 * 3 reports a scale disconnect. Any other kind runs the chown commands.
 */
public final class MainActivityTask implements Runnable {
    public final int taskKind;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int taskKind) {
        this.taskKind = taskKind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (taskKind) {
            case 0: {
                // SDK setup is tried only when the scanner manager exists. A nonzero status from
                // init leads to one power-on, a one-second wait and one retry, and the second
                // status is logged whatever it is.
                if (activity.scannerManager != null) {
                    int status = ZcsPrinterHelper.init();
                    if (status != 0) {
                        ZcsPrinterHelper.sysDevice.sdkSysPowerOn();
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        status = ZcsPrinterHelper.init();
                    }
                    Log.d("ZCS_SDK", "SDK Init Status: " + status);
                }
                return;
            }
            case 1: {
                MethodChannel channel = activity.displayChannel;
                if (channel != null) {
                    channel.invokeMethod("onAdCompleted", null);
                }
                return;
            }
            case 2: {
                // One 64-byte buffer is reused for every read, so each payload is copied out
                // before it is posted; a 9-byte read, for example, posts a new 9-byte array that
                // the next read cannot overwrite.
                byte[] weightBuffer = new byte[64];
                while (activity.scaleReading.get()) {
                    // Connection and endpoint are read again on each pass, so clearing either
                    // field ends the loop at the next iteration.
                    UsbDeviceConnection conn = activity.scaleConnection;
                    UsbEndpoint endpoint = activity.scaleInEndpoint;

                    if (conn == null || endpoint == null) break;

                    try {
                        long started = System.nanoTime();
                        // Blocks for at most 1000 ms; a positive count is the number of bytes
                        // received.
                        int transferred = conn.bulkTransfer(endpoint, weightBuffer, 64, 1000);
                        if (transferred > 0) {
                            byte[] data = Arrays.copyOfRange(weightBuffer, 0, transferred);
                            activity.runOnUiThread(new MethodTask(7, activity, data));
                        } else if (transferred < 0 && System.nanoTime() - started < 1_000_000_000L) {
                            // A read that times out also gives -1 and only loops again; one that
                            // fails before its timeout stops the loop and reports onDisconnected
                            // on the UI thread.
                            activity.scaleReading.set(false);
                            activity.runOnUiThread(new MainActivityTask(activity, 3));
                        }
                    } catch (Exception e) {
                        activity.scaleReading.set(false);
                        activity.runOnUiThread(new MethodTask(8, activity, e));
                    }
                }
                return;
            }
            case 3: {
                MethodChannel channel = activity.scaleChannel;
                if (channel != null) {
                    channel.invokeMethod("onDisconnected", "USB Read Error (Bulk transfer failed)");
                }
                return;
            }
            default: {
                // Uses root to give the USB and serial device nodes to this app's user alone
                String uid = String.valueOf(android.os.Process.myUid());
                // Each of the four attempts has its own try, so a missing su binary or a failed
                // form only logs and the next attempt still runs; waitFor makes them run one after
                // another. Nothing is reported back to Dart.
                try {
                    Runtime.getRuntime().exec(new String[]{"su", "0", "chown", "-R", uid, "/dev/bus/usb/"}).waitFor();
                } catch (Exception e) { Log.d(activity.tag, "Root su 0 USB failed: " + e.getMessage()); }
                
                try {
                    Runtime.getRuntime().exec(new String[]{"su", "-c", "chown -R " + uid + " /dev/bus/usb/"}).waitFor();
                } catch (Exception e) { Log.d(activity.tag, "Root su -c USB failed: " + e.getMessage()); }

                try {
                    Runtime.getRuntime().exec(new String[]{"su", "0", "chown", "-R", uid, "/dev/ttyS*"}).waitFor();
                } catch (Exception e) { Log.d(activity.tag, "Root su 0 Serial failed: " + e.getMessage()); }

                try {
                    Runtime.getRuntime().exec(new String[]{"su", "-c", "chown -R " + uid + " /dev/ttyS*"}).waitFor();
                } catch (Exception e) { Log.d(activity.tag, "Root su -c Serial failed: " + e.getMessage()); }
            }
        }
    }
}
