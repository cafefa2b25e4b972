/*
 * Builds the process-wide objects at startup and hands them out through static and instance
 * getters. onCreate first sets up logging, a global crash handler and a check for an earlier
 * crash. It then creates one downloader factory and five main-thread buses, builds each service
 * with its storage and API, and registers it on its own bus so events posted there reach it.
 * Static fields hold the context, buses, sync helper and last orientation, so the static getters
 * return null until onCreate has run. Later lifecycle callbacks flush, clean up or shut down the
 * log buffer.
 */
package de.brabevia.android;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.util.Log;
import android.view.OrientationEventListener;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.work.Configuration;

import com.facebook.FacebookSdk;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.squareup.otto.Bus;

import de.brabevia.android.checkpoint.helpers.CheckpointApi;
import de.brabevia.android.checkpoint.helpers.CheckpointDatabase;
import de.brabevia.android.checkpoint.helpers.CheckpointPreferenceHelper;
import de.brabevia.android.checkpoint.helpers.CheckpointService;
import de.brabevia.android.custom_layout.helper.CustomLayoutApi;
import de.brabevia.android.custom_layout.helper.CustomLayoutDatabase;
import de.brabevia.android.custom_layout.helper.CustomLayoutService;
import de.brabevia.android.downloader.HttpDownloaderFactory;
import de.brabevia.android.downloader.IDownloaderFactory;
import de.brabevia.android.downloader.image.HeaderImageDownloader;
import de.brabevia.android.downloader.synchronize.SynchronizationHelper;
import de.brabevia.android.kiosk.KioskManager;
import de.brabevia.android.kiosk.OnScreenOffReceiver;
import de.brabevia.android.qr.helpers.ReceiptApi;
import de.brabevia.android.qr.helpers.ReceiptService;
import de.brabevia.android.schedule.helpers.AssignmentDatabase;
import de.brabevia.android.schedule.helpers.AssignmentSettingsPreferences;
import de.brabevia.android.schedule.helpers.AssignmentsJobService;
import de.brabevia.android.schedule.updater.net.AssignmentUpdatePreferences;
import de.brabevia.android.schedule.updater.net.AssignmentUpdateStarter;
import de.brabevia.android.settings.BrabeviaSettingsApi;
import de.brabevia.android.settings.BrabeviaSettingsDatabase;
import de.brabevia.android.settings.BrabeviaSettingsService;
import de.brabevia.android.util.CrashDetector;
import de.brabevia.android.util.ExceptionHelper;
import de.brabevia.android.util.LogBuffer;
import de.brabevia.android.util.LogSyncHelper;
import de.brabevia.android.util.MainThreadBus;
import de.brabevia.zlog.ZLog;

/**
 * Application class.
 * Initialises bus objects.
 */
public class BrabeviaApplication extends Application implements Configuration.Provider {
    /**
     * Channel id used by createNotificationChannel; any notification posted for synchronization
     * must use the same string to land in this channel.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "brabevia_sync_channel_1";
    /**
     * Buses are static so any class can reach them through the static getters without a reference
     * to this instance; each stays null until onCreate assigns it.
     */
    private static Bus scheduleCommunicationBus;
    private static Bus checkpointCommunicationBus;
    private static Bus receiptCommunicationBus;
    private static Bus customLayoutCommunicationBus;
    private static Bus brabeviaSettingsCommunicationBus;
    /**
     * Instance fields filled in onCreate; other classes reach them by casting getApplication(), as
     * LoginActivity does.
     */
    private AssignmentsJobService assignmentsJobService;
    private static SynchronizationHelper syncHelper;
    private IDownloaderFactory downloaderFactory;
    private CheckpointService checkpointService;
    private ReceiptService receiptService;
    private CustomLayoutService customLayoutService;
    private BrabeviaSettingsService brabeviaSettingsService;
    private BrabeviaSettingsDatabase brabeviaSettingsDatabase;
    private CheckpointDatabase checkpointDatabase;
    /**
     * Created on the first getWakeLock call and reused after that.
     */
    private PowerManager.WakeLock wakeLock;
    private KioskManager kioskManager;
    private boolean isBackground;
    /**
     * Application context saved in onCreate so static code, such as LogLifecycleObserver and
     * getContext callers, can use it.
     */
    private static Context context;
    /**
     * Last known rotation in degrees, 0 to 359, written by the listener built in onCreate; stays 0
     * until a known angle arrives.
     */
    private static int orientation;
    private static OrientationEventListener orientationEventListener;

    /**
     * Sets up logging, crash handling, the Facebook SDK,
     * the communication buses and the services registered on them.
     */
    @Override
    public void onCreate() {
        // Everything below writes through ZLog, so ZLog is initialised before the crash handler
        // and the rest of the setup.
        super.onCreate();
        // Initialize ZLog with app version name
        ZLog.initialize(this, BuildConfig.VERSION_NAME);

        // Setup global exception handler for unhandled crashes
        setupGlobalCrashHandler();

        // Check for previous crashes
        CrashDetector.checkForPreviousCrash(this);

        // From here on, a crash during service construction is recorded by the handler installed
        // above.
        ZLog.e("onCreate");
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.sdkInitialize(getApplicationContext());

        // Must be set before startKioskServices, which passes this static field to KioskManager.
        context = getApplicationContext();
        syncHelper = new SynchronizationHelper(context);
        // One factory is shared by every service and API built below; setDownloaderFactory later
        // replaces only this field, not the reference those objects already hold.
        downloaderFactory = new HttpDownloaderFactory<>();
        // Each feature gets its own MainThreadBus, so an event posted on one bus reaches only what
        // is registered on that bus.
        scheduleCommunicationBus = new MainThreadBus();
        checkpointCommunicationBus = new MainThreadBus();
        receiptCommunicationBus = new MainThreadBus();
        customLayoutCommunicationBus = new MainThreadBus();
        brabeviaSettingsCommunicationBus = new MainThreadBus();

        checkpointDatabase = new CheckpointDatabase(this);
        // Each service is built with its bus and then registered on that same bus, which
        // subscribes it to the events posted there.
        checkpointService = new CheckpointService(checkpointCommunicationBus, checkpointDatabase, new CheckpointApi(this), new CheckpointPreferenceHelper(this), downloaderFactory);
        this.checkpointCommunicationBus.register(this.checkpointService);

        receiptService = new ReceiptService(new ReceiptApi(downloaderFactory), receiptCommunicationBus);
        receiptCommunicationBus.register(receiptService);

        // The schedule service gets no bus in its constructor; it is only registered on the
        // schedule bus.
        this.assignmentsJobService = new AssignmentsJobService(new AssignmentDatabase(this), new AssignmentUpdateStarter(this), new AssignmentUpdatePreferences(this), new AssignmentSettingsPreferences(this));
        this.scheduleCommunicationBus.register(assignmentsJobService);

        this.customLayoutService = new CustomLayoutService(customLayoutCommunicationBus, new CustomLayoutApi(downloaderFactory, new CustomLayoutDatabase(getContentResolver())));
        this.customLayoutCommunicationBus.register(this.customLayoutService);

        this.brabeviaSettingsDatabase = new BrabeviaSettingsDatabase(getContentResolver());
        this.brabeviaSettingsService = new BrabeviaSettingsService(brabeviaSettingsCommunicationBus, new BrabeviaSettingsApi(downloaderFactory,this.brabeviaSettingsDatabase));
        this.brabeviaSettingsCommunicationBus.register(this.brabeviaSettingsService);

        // The image loader singleton is initialised once here, with HeaderImageDownloader as its
        // downloader, before any screen asks it for images.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .imageDownloader(new HeaderImageDownloader(this)).build();
        ImageLoader.getInstance().init(config);

        // Needs the static context assigned above.
        startKioskServices();
        createNotificationChannel();
        
        // Initialize optimized logging system
        initializeLogSync();
        
        // Register app lifecycle observer for log management
        try {
            // A failure here is logged and ignored, so startup continues without automatic log
            // flushing on background and foreground.
            ProcessLifecycleOwner.get().getLifecycle().addObserver(new LogLifecycleObserver());
        } catch (Exception e) {
            ZLog.w("Failed to register LogLifecycleObserver: " + e.getMessage());
        }

        // The listener only records angles into the static field; it reports nothing until
        // enable() is called on the instance returned by getOrientationEventListener.
        orientationEventListener = new OrientationEventListener(this)
        {
            @Override
            public void onOrientationChanged(int i) {
                // ORIENTATION_UNKNOWN comes when the device lies nearly flat; skipping it keeps
                // the last real angle in orientation.
                if (i == ORIENTATION_UNKNOWN)
                {
                    return;
                }
                orientation = i;
            }
        };
    }

    /**
     * Initialises WorkManager on its first use.
     */
    @Override
    public Configuration getWorkManagerConfiguration() {
        // Default WorkManager settings, with no custom worker factory or executor.
        return new Configuration.Builder().build();
    }

    public static Context getContext()
    {
        // Null before onCreate has run.
        return context;
    }
    /**
     * Getter for static synchronization object.
     *
     * @return instance of synchronization object
     */
    public static SynchronizationHelper getSynchronizationHelper() {
        return syncHelper;
    }

    /**
     * Setter for static synchronization object
     *
     * @param syncHelper new synchronization object
     */
    public static void setSynchronizationHelper(SynchronizationHelper syncHelper) {
        // Replaces the helper for every later getSynchronizationHelper caller.
        BrabeviaApplication.syncHelper = syncHelper;
    }

    /**
     * Setter for the downloader factory
     *
     * @param downloaderFactory factory instance
     */
    public void setDownloaderFactory(IDownloaderFactory downloaderFactory) {
        // Only later getDownloaderFactory callers, such as LoginActivity, see the new factory;
        // services built in onCreate keep the one they were given.
        this.downloaderFactory = downloaderFactory;
    }

    /**
     * Getter for downloader factory
     *
     * @return downloader factory
     */
    public IDownloaderFactory getDownloaderFactory() {
        return this.downloaderFactory;
    }

    /**
     * Getter for schedule bus.
     *
     * @return schedule bus
     */
    public static Bus getScheduleBus() {
        return scheduleCommunicationBus;
    }

    /**
     * Getter for checkpoint communicationbus.
     *
     * @return checkpoint bus
     */
    public static Bus getCheckpointBus() {
        return checkpointCommunicationBus;
    }

    /**
     * Getter for receipt bus.
     *
     * @return receipt bus
     */
    public static Bus getReceiptBus() {
        return receiptCommunicationBus;
    }

    /**
     * Getter for the customLayout bus.
     *
     * @return customLayout bus
     */
    public static Bus getCustomLayoutCommunicationBus() {
        return customLayoutCommunicationBus;
    }

    /**
     * Getter for brabevia settings bus
     * @return brabevia settings bus
     */
    public static Bus getBrabeviaSettingsCommunicationBus() {
        return brabeviaSettingsCommunicationBus;
    }

    /**
     * Getter for assignmentJobService
     *
     * @return AssignmentJobService instance
     */
    public AssignmentsJobService getAssignmentsJobService() {
        return this.assignmentsJobService;
    }

    /**
     * Getter for BrabeviaSettingsService
     * @return BrabeviaSettings Service instance
     */
    public BrabeviaSettingsService getBrabeviaSettingsService(){
        return this.brabeviaSettingsService;
    }

    /**
     * Getter for CheckpointDatabase
     * @return CheckpointDatabase instance
     */
    public CheckpointDatabase getCheckpointDatabase() {
        return this.checkpointDatabase;
    }

    /**
     * Getter for Brabevia Settings Database
     * @return BrabeviaDatabase instance
     */
    public BrabeviaSettingsDatabase getBrabeviaSettingsDatabase() {
        return this.brabeviaSettingsDatabase;
    }

    /**
     * Setter for CheckpointDatabase
     * @param checkpointDatabase checkpointDatabase
     */
    public void setCheckpointDatabase(CheckpointDatabase checkpointDatabase) {
        this.checkpointDatabase = checkpointDatabase;
    }

    public PowerManager.WakeLock getWakeLock()
    {
        // Built once and returned on every later call; FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP
        // turns the screen on when the lock is acquired.
        if(wakeLock == null){
            //lazy loading: first call, create wakeLock via PowerManager.
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "brabevia:wakeup");
        }
        return wakeLock;
    }

    public KioskManager getKioskManager()
    {
        return kioskManager;
    }

    private void startKioskServices()
    {
        // The overlay and foreground service start only when the kiosk manager reports kiosk mode
        // enabled; the screen-off receiver below is registered in every case.
        kioskManager = new KioskManager(context);
        if(kioskManager.isEnabled())
        {
            kioskManager.drawTopOverlayView();
            kioskManager.startForegroundService();
        }

        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);

        OnScreenOffReceiver onScreenOffReceiver = new OnScreenOffReceiver();
        // ACTION_SCREEN_OFF is only delivered to receivers registered at runtime, so it is
        // registered here on the application for the life of the process.
        registerReceiver(onScreenOffReceiver, screenFilter);
    }

    private void createNotificationChannel() {
        // Runs at every start; creating a channel that already exists only updates its name and
        // description, not an importance the user may have changed.
        NotificationChannel channel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "[Synchronization]",
                NotificationManager.IMPORTANCE_DEFAULT // Optional: Set the importance level for your notifications
        );
        channel.setDescription("[Required to enable background synchronization.]"); // Optional: Set a description for the channel

        NotificationManager notificationManager =
                getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    public boolean isBackground()
    {
        // Reads MainActivity's static background state.
        return MainActivity.isAppInBackground();
    }
    
    @Override
    public void onTerminate() {
        super.onTerminate();

        // Mark app as cleanly shut down
        CrashDetector.markAppAsShutdown(this);

        // Shutdown errors are ignored so termination cannot throw from here.
        try {
            LogBuffer.getInstance(this).shutdown();
        } catch (Exception ignored) {}
    }
    
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        
        // Flush logs when system is trimming memory (app in background)
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            try {
                LogBuffer.getInstance(this).requestFlushAsync();
                ZLog.i("LogBuffer flushed on TRIM_MEMORY_UI_HIDDEN");
            } catch (Exception ignored) {
            }
        }
    }
    
    public static int getOrientation() {
        return orientation;
    }

    public static OrientationEventListener getOrientationEventListener() {return orientationEventListener;}
    
    /**
     * Initialize optimized logging system
     */
    private void initializeLogSync() {
        try {
            LogSyncHelper.startLogSyncIfEnabled(this);
        } catch (Exception e) {
            ZLog.e("Error initializing log sync: " + e.getMessage());
        }
    }

    /**
     * App Lifecycle observer for automatic log flush management.
     */
    private static class LogLifecycleObserver implements LifecycleObserver {

        /**
         * Registered on ProcessLifecycleOwner, so ON_STOP fires once after the last activity
         * stops, not for each activity.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        public void onAppBackgrounded() {
            try {
                // This nested class is static and holds no application reference, so it uses the
                // static context.
                LogBuffer.getInstance(getContext()).requestFlushAsync();
                ZLog.i("LogBuffer flushed on app background");
            } catch (Exception ignored) {
                // Swallow any errors from lifecycle callbacks
            }
        }

        /**
         * Fires when the first activity starts after the app was in the background.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public void onAppForegrounded() {
            try {
                LogBuffer.getInstance(getContext()).requestCleanupAsync();
            } catch (Exception e) {
                ZLog.w("Failed to request log cleanup: " + e.getMessage());
            }

            ZLog.i("App returned to foreground \u2013 logging resumed");
        }
    }

    /**
     * Setup global exception handler to catch all unhandled crashes
     * This ensures we capture even the most unexpected crashes
     */
    private void setupGlobalCrashHandler() {
        // Captured before being replaced so the new handler can pass the crash on to it.
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        // Runs on the crashing thread: the crash is recorded and logged first, then handed on so
        // the process still ends as usual.
        Thread.setDefaultUncaughtExceptionHandler((thread, exception) -> {
            try {
                // Mark crash metadata immediately
                CrashDetector.markCrashOccurred(this, thread, exception);

                // Log complete exception details using ZLog
                ZLog.e("GLOBAL UNCAUGHT EXCEPTION - Thread: " + thread.getName() +
                       ", Exception: " + exception.getClass().getSimpleName());
                ZLog.e("UNCAUGHT EXCEPTION!!! " + ExceptionHelper.getExceptionMessageForLog(exception));

            } catch (Exception handlerException) {
                // Only use Android Log if ZLog itself fails
                Log.e("BrabeviaApplication", "Error in crash handler: " + handlerException.getMessage());
            }

            // Call the default handler to ensure normal crash behavior (system crash dialog, etc.)
            if (defaultHandler != null) {
                // Outside the try, so this runs even when recording or logging the crash throws.
                defaultHandler.uncaughtException(thread, exception);
            } else {
                // If no default handler, exit
                System.exit(2);
            }
        });

        // Logged only once the handler is in place.
        ZLog.i("Global crash handler initialized");
    }

}
