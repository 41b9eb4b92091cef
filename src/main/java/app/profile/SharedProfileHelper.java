package app.profile;

import C2.a_2;

import K1.f_2;

import Y0.C_2;
import Y0.J_2;
import Y0.q;

import android.os.SystemClock;
import android.util.Log;

import b0.t_2;

import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import t0.p_2;

import t1.g_2;

import v1.j_2;
import v1.l_2;

import w3.m_2;

public final class SharedProfileHelper implements a_2, f_2, q, t_2, g_2, j_2, m_2 {
    public static volatile SharedProfileHelper instance;
    public static ExecutorService executor;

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
        return new LinkedHashSet();
    }

    @Override
    public int f(p_2 format) {
        return 1;
    }

    // Logs profile installer result codes; failure codes carry a Throwable.
    @Override
    public void s(int code, java.lang.Object data) {
        String msg = "";
        switch (code) {
            case 1:
                msg = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                msg = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                msg = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                msg = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                msg = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                msg = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                msg = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                msg = "RESULT_PARSE_EXCEPTION";
                break;
            case 10:
                msg = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                msg = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
        }
        if (code == 6 || code == 7 || code == 8) {
            Log.e("ProfileInstaller", msg, (Throwable) data);
        } else {
            Log.d("ProfileInstaller", msg);
        }
    }

    @Override
    public void j() {
        throw new UnsupportedOperationException();
    }

    @Override
    public l_2 d(p_2 format) {
        throw new IllegalStateException("This SubtitleParser.Factory doesn't support any formats.");
    }

    @Override
    public boolean c(p_2 format) {
        return false;
    }

    @Override
    public C_2 a() {
        return new Y0.t_2(-9223372036854775807L);
    }

    @Override
    public long e(Y0.p_2 input) {
        return -1;
    }

    @Override
    public void z(C_2 seekMap) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void g(long position) {
    }

    @Override
    public J_2 w(int id, int type) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onScrollProgress(int diff, int x, int y, int oldy) {
    }

    @Override
    public void m() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    @Override
    public long b() {
        return SystemClock.elapsedRealtime();
    }

    @Override
    public void onScrollLimit(int s, int t, int u, boolean v) {
    }
}
