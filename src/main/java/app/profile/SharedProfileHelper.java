/*
 * Process-wide singleton that answers several unrelated callback interfaces with fixed or empty
 * behaviour. It logs ProfileInstaller results and diagnostics, reports that no subtitle format is
 * supported, and acts as an extractor output that rejects track and seek-map registration. The
 * shared executor is created once, inside the same lock that creates the instance. No other state
 * is kept.
 */
package app.profile;

import K1.f_2;

import android.os.SystemClock;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.text.SubtitleParser;
import androidx.profileinstaller.ProfileInstaller;

import b0.t_2;

import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import t1.g_2;

import w3.m_2;

public final class SharedProfileHelper implements ProfileInstaller.DiagnosticsCallback, f_2, ExtractorOutput, t_2, g_2,
        SubtitleParser.Factory, m_2 {
    public static volatile SharedProfileHelper instance;
    public static ExecutorService executor;

    /**
     * Double-checked lazy creation. The executor is assigned before the volatile instance, so a
     * thread that reads a non-null instance also sees the executor.
     */
    public static SharedProfileHelper getInstance() {
        if (instance == null) {
            synchronized (SharedProfileHelper.class) {
                if (instance == null) {
                    executor = Executors.newSingleThreadExecutor();
                    instance = new SharedProfileHelper();
                }
            }
        }
        return instance;
    }

    @Override
    public java.lang.Object r() {
        // Each call returns a new empty set that keeps insertion order.
        return new LinkedHashSet();
    }

    @Override
    public int getCueReplacementBehavior(Format format) {
        // Reports that overlapping cues should be merged, whatever the format.
        return Format.CUE_REPLACEMENT_BEHAVIOR_MERGE;
    }

    // Logs profile installer result codes; failure codes carry a Throwable.
    @Override
    public void onResultReceived(int code, java.lang.Object data) {
        // Codes not listed in the switch keep this initial message and take the debug branch.
        String msg = "";
        switch (code) {
            case ProfileInstaller.RESULT_INSTALL_SUCCESS:
                msg = "RESULT_INSTALL_SUCCESS";
                break;
            case ProfileInstaller.RESULT_ALREADY_INSTALLED:
                msg = "RESULT_ALREADY_INSTALLED";
                break;
            case ProfileInstaller.RESULT_UNSUPPORTED_ART_VERSION:
                msg = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case ProfileInstaller.RESULT_NOT_WRITABLE:
                msg = "RESULT_NOT_WRITABLE";
                break;
            case ProfileInstaller.RESULT_DESIRED_FORMAT_UNSUPPORTED:
                msg = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND:
                msg = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case ProfileInstaller.RESULT_IO_EXCEPTION:
                msg = "RESULT_IO_EXCEPTION";
                break;
            case ProfileInstaller.RESULT_PARSE_EXCEPTION:
                msg = "RESULT_PARSE_EXCEPTION";
                break;
            case ProfileInstaller.RESULT_INSTALL_SKIP_FILE_SUCCESS:
                msg = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case ProfileInstaller.RESULT_DELETE_SKIP_FILE_SUCCESS:
                msg = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
        }
        // Only these three failure codes log at error level. For them, data must be a Throwable or
        // null, or the cast throws.
        if (code == ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND || code == ProfileInstaller.RESULT_IO_EXCEPTION
                || code == ProfileInstaller.RESULT_PARSE_EXCEPTION) {
            Log.e("ProfileInstaller", msg, (Throwable) data);
        } else {
            Log.d("ProfileInstaller", msg);
        }
    }

    @Override
    public void endTracks() {
        // Extractor output callbacks throw, so no extractor that declares tracks or a seek map can
        // write into this object.
        throw new UnsupportedOperationException();
    }

    @Override
    public SubtitleParser create(Format format) {
        // Reached only if a caller ignores supportsFormat, which always returns false.
        throw new IllegalStateException("This SubtitleParser.Factory doesn't support any formats.");
    }

    @Override
    public boolean supportsFormat(Format format) {
        return false;
    }

    @Override
    public SeekMap a() {
        // The stream cannot be sought and its duration is reported as unknown.
        return new SeekMap.Unseekable(C.TIME_UNSET);
    }

    @Override
    public long e(ExtractorInput input) {
        // Returns -1 for any input and never reads from it.
        return -1;
    }

    @Override
    public void seekMap(SeekMap seekMap) {
        throw new UnsupportedOperationException();
    }

    /**
     * The position argument is ignored.
     */
    @Override
    public void g(long position) {
    }

    @Override
    public TrackOutput track(int id, int type) {
        throw new UnsupportedOperationException();
    }

    /**
     * Scroll feedback callbacks, here and below, do nothing.
     */
    @Override
    public void onScrollProgress(int inputDeviceId, int source, int axis, int deltaInPixels) {
    }

    @Override
    public void onDiagnosticReceived(int code, java.lang.Object data) {
        // Logs one fixed message whatever the code or data.
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    @Override
    public long b() {
        // Milliseconds since boot, counting time spent in deep sleep.
        return SystemClock.elapsedRealtime();
    }

    @Override
    public void onScrollLimit(int inputDeviceId, int source, int axis, boolean isStart) {
    }
}
