/*
 * Reads the kiosk setting from the default shared preferences and offers the two measures kiosk
 * mode uses: a transparent, unfocusable overlay across the top of the screen and the start of
 * KioskService in the foreground. Neither measure checks the setting itself.
 */
package de.brabevia.android.kiosk;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/**
 * Kiosk mode: when the setting is on, a view over the status bar keeps it from being pulled down,
 * and a foreground service keeps the app running.
 */
public class KioskManager {

    public static final String PREF_KIOSK_ENABLED = "de.brabevia.prefs.kiosk";
    /**
     * Height in dp, converted to pixels with the display density; e.g. at density 2.0 the overlay
     * is 50 px tall.
     */
    private static final int STATUS_BAR_HEIGHT_DP = 25;

    private final Context context;

    public KioskManager(Context context) {
        this.context = context;
    }

    public boolean isEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_KIOSK_ENABLED, false);
    }

    public void drawTopOverlayView() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                (int) (STATUS_BAR_HEIGHT_DP * context.getResources().getDisplayMetrics().density),
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSPARENT);
        // Gravity TOP places the overlay over the status bar area.
        params.gravity = Gravity.TOP;
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(new View(context), params);
    }

    public void startForegroundService() {
        context.startForegroundService(new Intent(context, KioskService.class));
    }
}
