/*
 * On the screen-off broadcast, takes the application's shared wake lock for five seconds if kiosk
 * mode is on.
 */
package de.brabevia.android.kiosk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import de.brabevia.android.BrabeviaApplication;

/**
 * In kiosk mode, turns the screen back on when it goes off.
 */
public class OnScreenOffReceiver extends BroadcastReceiver {

    private static final long WAKE_MILLIS = 5000;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other broadcast returns at once.
        if (!Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            return;
        }
        BrabeviaApplication app = (BrabeviaApplication) context.getApplicationContext();
        if (app.getKioskManager().isEnabled()) {
            PowerManager.WakeLock wakeLock = app.getWakeLock();
            // Skipping a held lock keeps timed acquisitions from stacking on the shared lock.
            if (!wakeLock.isHeld()) {
                wakeLock.acquire(WAKE_MILLIS);
            }
        }
    }
}
