package app.util;

import android.util.Log;

/** Debug output of the scale SDK's transports. */
public final class DebugLog {
    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void print(String tag, String message) {
        Log.d(tag, message);
    }
}
