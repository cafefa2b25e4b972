/*
 * Cancels the repeating assignment-update alarm of AlarmUpdater, the one background update this
 * class removes; a missing alarm is left alone.
 */
package de.brabevia.android.downloader.synchronize;

import android.content.Context;

import de.brabevia.android.downloader.alarmupdater.AlarmUpdater;

/**
 * Removes the background updates that a login registered.
 */
public class SynchronizationHelper {

    private final Context context;

    public SynchronizationHelper(Context context) {
        this.context = context;
    }

    public void removeRegisteredSynchronizers() {
        new AlarmUpdater(context).cancelAlarm();
    }
}
