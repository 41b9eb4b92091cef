/*
 * Opens and manages a scale connection for one screen, with the live AclasScaler and the busy flag
 * held statically so every instance shares them. connect and connectPath start a background
 * ConnectTask or OpenTask only when no attempt is already in progress. getScaler builds or
 * replaces the shared scaler with this instance's callbacks attached, and stop cancels the
 * main-thread timeout task before starting a ScaleTask on its own thread. sendHex turns a hex
 * string into bytes and passes them to a MethodTask thread.
 */
package app.display;

import android.os.Handler;
import android.os.Looper;

import com.example.scaler.AclasScaler;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import listeners.PsxListener;
import sts.freshmarket.MainActivity;
import tasks.MethodTask;
import ui.UiCallbacks;

/**
 * Holds a scale connection. The scaler and activeScreenId fields are static, so one AclasScaler is
 * shared by every instance, and getScaler replaces it whenever another screen or type asks for it.
 */
public final class DisplayController {
    public static AclasScaler scaler;
    /**
     * Starts at -1 and is set to the requesting screenId each time getScaler builds a scaler.
     */
    public static int activeScreenId = -1;
    public static final ReentrantLock lock = new ReentrantLock();
    public static final AtomicBoolean busy = new AtomicBoolean(false);
    public boolean readIdPending;
    public long timestamp;
    public int retryCount;
    public String source;
    public final MainActivity activity;
    public final int screenId;
    public final UiCallbacks listener;
    public int scalerType;
    public final Handler handler;
    public final int maxRetries;
    public int lastIndex;
    public final ScaleTask timeoutTask;
    public final ScalerCallback scaleListener;
    public final ScanListener bluetoothListener;

    public DisplayController(MainActivity activity, int screenId, UiCallbacks listener) {
        this.activity = activity;
        this.screenId = screenId;
        this.listener = listener;
        scalerType = -1;
        // Runnables posted to this handler run on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        maxRetries = 2;
        lastIndex = -1;
        // Kept as a field so stop can remove this same instance from the main-thread
        // handler.
        timeoutTask = new ScaleTask(this, 0);
        scaleListener = new ScalerCallback(this);
        bluetoothListener = new ScanListener(this);
    }

    public final void connect(String address) {
        // only one connection attempt at a time
        if (busy.getAndSet(true)) {
            return;
        }
        source = address;
        new Thread(new ConnectTask(this, 0, address)).start();
    }

    public final void connectPath(int baud, String path) {
        if (busy.getAndSet(true)) {
            return;
        }
        source = path;
        new Thread(new OpenTask(path, this, baud)).start();
    }

    public final void stop() {
        handler.removeCallbacks(timeoutTask);
        new Thread(new ScaleTask(this, 2)).start();
    }

    public final AclasScaler getScaler(int type) {
        AclasScaler current = scaler;
        int screenId = this.screenId;
        // drop the old scaler when the type or screen changed
        if (current != null && (scalerType != type || activeScreenId != screenId)) {
            try {
                current.AclasDisconnect();
                Thread.sleep(250L);
            } catch (Exception e) {
            }
        }
        // A null scaler also lands here; for example, screen 2 asking for type 0 while screen 1
        // holds a type 0 scaler gets a new one, and activeScreenId becomes 2.
        if (scaler == null || activeScreenId != screenId || scalerType != type) {
            (scaler = new AclasScaler(type, activity.getApplicationContext(), scaleListener)).setLog(true);
            AclasScaler created = scaler;
            if (created != null) {
                created.AclasSetPSXType(true);
            }
            AclasScaler withBluetooth = scaler;
            if (withBluetooth != null) {
                withBluetooth.setBluetoothListener(bluetoothListener);
            }
            AclasScaler withPsx = scaler;
            if (withPsx != null) {
                withPsx.setAclasPSXListener(new PsxListener(20));
            }
            activeScreenId = screenId;
            scalerType = type;
        }
        // Throws NullPointerException if the shared field is null at this point.
        return Objects.requireNonNull(scaler);
    }

    public final void sendHex(String hex) {
        // For example "0A FF" becomes "0AFF" and then the bytes 0x0A and (byte) 0xFF, which is -1.
        String compact = hex.replace(" ", "");
        byte[] bytes = new byte[compact.length() / 2];
        // two hex digits per byte
        for (int i = 0; i < compact.length(); i += 2) {
            int high = Character.digit(compact.charAt(i), 16) << 4;
            // An odd digit count makes the last charAt(i + 1) throw
            // StringIndexOutOfBoundsException, and a non-hex character gives Character.digit -1,
            // which is added in rather than rejected.
            bytes[i / 2] = (byte) (Character.digit(compact.charAt(i + 1), 16) + high);
        }
        new Thread(new MethodTask(5, this, bytes)).start();
    }
}
