package listeners;

import android.util.Log;

import com.example.scaler.AclasScaler;

/** Hears the scale's PSX (extended) frames; DisplayController attaches one to every scaler. */
public final class PsxListener implements AclasScaler.AclasPSXListener {
    public final int kind;

    public PsxListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onRcvPSXData(byte[] frame, int length) {
        Log.d("AclasScale", "PSX frame: " + AclasScaler.bytesToHexString(frame, length));
    }
}
