/*
 * forceUpdate gets an async downloader from the application's downloader factory and sends a
 * RequestAssignments through it; on success the callback stamps the current time into
 * AssignmentUpdatePreferences, and on error it only logs a warning.
 */
package de.brabevia.android.schedule.updater.net;

import android.content.Context;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.downloader.IDownloaderCallback;
import de.brabevia.android.downloader.request.RequestAssignments;
import de.brabevia.android.downloader.response.ResponseAssignments;
import de.brabevia.zlog.ZLog;

/**
 * Starts the assignment download. The request stores what it receives; a success records the
 * update time.
 */
public class AssignmentUpdateStarter {

    private final Context context;

    public AssignmentUpdateStarter(Context context) {
        this.context = context;
    }

    /**
     * The application context must be a BrabeviaApplication, or the cast throws
     * ClassCastException.
     */
    public void forceUpdate() {
        ((BrabeviaApplication) context.getApplicationContext()).getDownloaderFactory()
                .getAsyncDownloader(new IDownloaderCallback<ResponseAssignments>() {
                    @Override
                    public void onDownloadSuccess(ResponseAssignments response) {
                        // A fresh instance works because it opens the same named file; the time
                        // recorded is when the callback runs, not when the request was sent.
                        new AssignmentUpdatePreferences(context).setLastUpdate(System.currentTimeMillis());
                    }

                    @Override
                    public void onDownloadError(ResponseAssignments response) {
                        ZLog.w("AssignmentUpdateStarter|assignment download failed");
                    }
                }, ResponseAssignments.class).download(new RequestAssignments());
    }
}
