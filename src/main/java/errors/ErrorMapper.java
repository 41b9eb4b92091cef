package errors;

import android.util.Log;

public final class ErrorMapper {
    private ErrorMapper() {
    }

    /** The details sent with a channel error: the exception's stack trace. */
    public static Object toDetails(Exception exception) {
        return Log.getStackTraceString(exception);
    }
}
