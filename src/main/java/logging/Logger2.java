/*
 * Every public method ends in android.util.Log under the tag "IACE", except Tagged, which uses the
 * caller's tag. Message methods go through format, and Throwable methods log the throwable with
 * its stack trace. The many short names (e, i, w, log, logError and the like) only forward to the
 * four levels. write handles the Object forms and turns a Throwable into its stack trace text.
 */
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

    /**
     * format never throws: a null message gives "null", no arguments give the message unchanged, a
     * message without "%" gets its arguments appended with spaces, so format("Lamp", "on", 2)
     * gives "Lamp on 2", and a bad pattern falls back to the raw message.
     */
    private static String format(String message, Object... args) {
        if (message == null) {
            return "null";
        }
        if (args == null || args.length == 0) {
            return message;
        }
        if (!message.contains("%")) {
            // (tag, message) calls: no format, so the arguments follow the first text
            return message + " " + android.text.TextUtils.join(" ", args);
        }
        try {
            // IllegalFormatException covers mismatched or missing arguments, such as "%d" given a
            // String.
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
        // The throwable's toString is the message, and Log appends its stack trace.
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

    public static void warn(Throwable throwable) {
        // Logged at WARN through write, as the stack trace text alone.
        write(Log.WARN, throwable);
    }

    // The names the screens use for the same levels
    public static void e(String message, Object... args) {
        error(message, args);
    }

    public static void e(Throwable throwable) {
        error(throwable);
    }

    public static void i(String message, Object... args) {
        info(message, args);
    }

    public static void w(String message, Object... args) {
        warn(message, args);
    }

    public static void log(String message, Object... args) {
        debug(message, args);
    }

    public static void warning(String message) {
        // Calls warn with no arguments, so the message is logged exactly as given.
        warn(message);
    }

    public static void exception(Throwable throwable) {
        error(throwable);
    }

    public static void recordException(Throwable throwable) {
        error(throwable);
    }

    public static void logError(Object value) {
        // Takes any object: a Throwable is logged as its stack trace, anything else through
        // String.valueOf, so null logs "null".
        write(Log.ERROR, value);
    }

    public static void logWarning(Object value) {
        write(Log.WARN, value);
    }

    public static void logInfo(String message) {
        info(message);
    }

    public static void logDebug(String message) {
        debug(message);
    }

    public static void logMessage(String message) {
        info(message);
    }

    /** A text or a Throwable (with its stack trace) at the given priority. */
    private static void write(int priority, Object value) {
        Log.println(priority, TAG, value instanceof Throwable
                ? Log.getStackTraceString((Throwable) value) : String.valueOf(value));
    }

    /** Logs under another tag: {@code Logger2.tag("X").log("...")}. */
    public static Tagged tag(String tag) {
        // Each call makes a new Tagged, which logs at debug level with the same formatting.
        return new Tagged(tag);
    }

    public static final class Tagged {
        private final String tag;

        private Tagged(String tag) {
            this.tag = tag;
        }

        public void log(String message, Object... args) {
            Log.d(tag, format(message, args));
        }
    }
}
