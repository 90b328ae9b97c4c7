package logging;

import android.util.Log;

/**
 * The app's logger: static calls that format their message (String.format when arguments are
 * given) and write it to the Android log under one tag.
 */
public final class Logger2 {

    private static final String TAG = "IACE";

    private Logger2() {
    }

    private static String format(String message, Object... args) {
        if (message == null) {
            return "null";
        }
        if (args == null || args.length == 0) {
            return message;
        }
        try {
            return String.format(message, args);
        } catch (java.util.IllegalFormatException e) {
            return message;
        }
    }

    public static void debug(String message, Object... args) {
        Log.d(TAG, format(message, args));
    }

    public static void info(String message, Object... args) {
        Log.i(TAG, format(message, args));
    }

    public static void warn(String message, Object... args) {
        Log.w(TAG, format(message, args));
    }

    public static void error(String message, Object... args) {
        Log.e(TAG, format(message, args));
    }

    public static void error(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }

    public static void logException(Throwable throwable) {
        error(throwable);
    }

    public static void logThrowable(Throwable throwable) {
        error(throwable);
    }

    public static void warnFormatted(String message, Object... args) {
        warn(message, args);
    }
}
