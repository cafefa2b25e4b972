/*
 * On each start, posts an ongoing notification on the app's notification channel and moves itself
 * to the foreground with it; binding is not supported.
 */
package de.brabevia.android.kiosk;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.R;

/**
 * Keeps the app in the foreground while kiosk mode is on.
 */
public class KioskService extends Service {

    private static final int NOTIFICATION_ID = 1000;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = new Notification.Builder(this, BrabeviaApplication.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle(getString(R.string.app_name))
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
        // START_STICKY asks the system to recreate the service after killing it, so kiosk mode
        // keeps its foreground service.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
