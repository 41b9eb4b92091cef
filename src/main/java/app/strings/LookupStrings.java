package app.strings;

import android.util.Log;

/**
 * Stands where the first commit hid its text: get/decode/b return their argument (the hidden text
 * is not restored). An instance is also the message holder that AclasDialogListener receives.
 */
public final class LookupStrings {
    public byte[] buffer;

    public static String get(String s) {
        return s;
    }

    public static String decode(String s) {
        return s;
    }

    public static String b(String s) {
        return s;
    }

    // Copies the field at off (up to a 0 byte or the frame's checksum) into out; returns its length
    public static int readField(byte[] frame, int length, byte[] out, int off) {
        int n = 0;
        while (off + n < length - 3 && frame[off + n] != 0 && n < out.length) {
            out[n] = frame[off + n];
            n++;
        }
        return n;
    }

    public static void handleUnknown(byte[] frame, int length) {
        Log.d("AclasScale", "unknown message frame of " + length + " bytes");
    }
}
