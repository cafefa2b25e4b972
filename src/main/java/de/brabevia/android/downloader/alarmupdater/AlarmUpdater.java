/*
 * Schedules, checks and cancels one repeating broadcast to Receiver; all three build the same
 * PendingIntent, so the system treats them as one alarm. Receiver starts a forced assignment
 * update on each broadcast while a user is logged in.
 */
package de.brabevia.android.downloader.alarmupdater;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import de.brabevia.android.schedule.updater.net.AssignmentUpdateStarter;
import de.brabevia.android.util.Session;

/**
 * A repeating alarm that downloads the assignments again every fifteen minutes.
 */
public class AlarmUpdater {

    private final Context context;

    public AlarmUpdater(Context context) {
        this.context = context;
    }

    /**
     * The same request code 0 and explicit Intent make every call match one PendingIntent,
     * whatever flags are passed.
     */
    private PendingIntent getPendingIntent(int flags) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, Receiver.class),
                flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * @return true if the alarm is not set yet
     */
    public boolean shouldStartAlarm() {
        // FLAG_NO_CREATE returns an existing PendingIntent or null without creating one, so this
        // only asks whether the alarm was set.
        return getPendingIntent(PendingIntent.FLAG_NO_CREATE) == null;
    }

    public void setAlarm() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Inexact repeating on the wakeup elapsed clock first fires about fifteen minutes from
        // now, may be batched by the system, and wakes the device.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, getPendingIntent(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public void cancelAlarm() {
        PendingIntent pendingIntent = getPendingIntent(PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
            // Cancelling the PendingIntent itself as well makes a later shouldStartAlarm report
            // true again.
            pendingIntent.cancel();
        }
    }

    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Session.isLoggedIn()) {
                new AssignmentUpdateStarter(context).forceUpdate();
            }
        }
    }
}
