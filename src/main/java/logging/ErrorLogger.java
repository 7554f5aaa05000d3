package logging;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * The app's logger: one debug flag, taken from the application's debuggable flag.
 */
public abstract class ErrorLogger {
    /**
     * Stays false until init() gets a context. The four is...() getters below all return this one
     * flag.
     */
    private static boolean debug = false;

    /** Reads the debug flag from the context's application; a null context keeps the flag. */
    public static void init(Context context) {
        if (context != null && context.getApplicationInfo() != null) {
            debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
    }

    public static boolean isDebug() {
        return debug;
    }

    public static boolean isDebugEnabled() {
        return debug;
    }

    public static boolean isReceiverDebugEnabled() {
        return debug;
    }

    public static boolean isLoggingEnabled() {
        return debug;
    }

    /**
     * The four log methods make the same call and log at error level whatever the debug flag says.
     */
    public static void logError(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }

    public static void logException(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }

    public static void error(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }

    public static void log(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }
}
