package de.brabevia.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import de.brabevia.zlog.ZLog;

/**
 * Remembers an uncaught exception across the restart it causes, so the next start reports it once.
 */
public class CrashDetector {

    private static final String PREFS_NAME = "de.brabevia.crash.prefs";
    private static final String PREF_CRASHED = "crashed";
    private static final String PREF_CRASH_INFO = "crash_info";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reports and forgets a crash recorded during an earlier run.
     *
     * @return true if there was one
     */
    public static boolean checkForPreviousCrash(Context context) {
        SharedPreferences prefs = getPrefs(context);
        if (!prefs.getBoolean(PREF_CRASHED, false)) {
            return false;
        }
        ZLog.e("Previous run crashed: " + prefs.getString(PREF_CRASH_INFO, ""));
        prefs.edit().putBoolean(PREF_CRASHED, false).remove(PREF_CRASH_INFO).commit();
        return true;
    }

    /**
     * Written with commit, since the process is about to end.
     */
    public static void markCrashOccurred(Context context, Thread thread, Throwable throwable) {
        getPrefs(context).edit()
                .putBoolean(PREF_CRASHED, true)
                .putString(PREF_CRASH_INFO, "thread " + thread.getName() + ", " + throwable)
                .commit();
    }

    public static void markAppAsShutdown(Context context) {
        getPrefs(context).edit().putBoolean(PREF_CRASHED, false).remove(PREF_CRASH_INFO).commit();
    }
}
