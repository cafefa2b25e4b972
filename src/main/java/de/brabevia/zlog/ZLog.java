package de.brabevia.zlog;

import android.content.Context;
import android.util.Log;

import de.brabevia.android.util.LogBuffer;

/**
 * The app's log: each line goes to logcat and, once initialised, to the LogBuffer, which stores
 * it for upload. The tag is the calling class.
 */
public class ZLog {

    private static Context context;

    public static void initialize(Context context, String version) {
        ZLog.context = context.getApplicationContext();
        i("App version " + version);
    }

    public static void d(String message) {
        log(Log.DEBUG, "DEBUG", message);
    }

    public static void i(String message) {
        log(Log.INFO, "INFO", message);
    }

    public static void w(String message) {
        log(Log.WARN, "WARN", message);
    }

    public static void e(String message) {
        log(Log.ERROR, "ERROR", message);
    }

    private static void log(int priority, String level, String message) {
        // [0] is this method, [1] the level method, [2] its caller
        StackTraceElement caller = new Throwable().getStackTrace()[2];
        String className = caller.getClassName();
        String tag = className.substring(className.lastIndexOf('.') + 1);
        Log.println(priority, tag, String.valueOf(message));
        if (context != null) {
            LogBuffer.getInstance(context).addLogEntry(level, tag, message);
        }
    }
}
