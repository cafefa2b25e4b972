/*
 * Checks what kiosk mode does when the application starts. KioskOnApp turns the kiosk preference
 * on before BrabeviaApplication.onCreate runs, while the default test application leaves it off.
 * overlaysAfterScreenOff sends a screen-off broadcast, runs the main looper so the receiver can
 * act, and returns the views that Robolectric's window manager holds. The two tests then compare
 * the overlay, the wake lock and the started service in each mode.
 */
package de.brabevia.android.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import de.brabevia.android.BrabeviaApplication;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class KioskTest {

    /** The application as started with the kiosk setting on. */
    public static class KioskOnApp extends BrabeviaApplication {
        @Override
        public void onCreate() {
            // The flag has to be stored before super.onCreate runs, so that the application starts
            // in kiosk mode.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean(KioskManager.PREF_KIOSK_ENABLED, true).commit();
            super.onCreate();
        }
    }

    private BrabeviaApplication app = (BrabeviaApplication) RuntimeEnvironment.getApplication();

    private List<?> overlaysAfterScreenOff() {
        // Without idle, the broadcast would stay queued and no receiver would run before the views
        // are read.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    @Test
    @Config(application = KioskOnApp.class)
    public void kioskOnDrawsOverlayStartsForegroundServiceAndWakesOnScreenOff() {
        // With kiosk mode on, exactly one overlay view is attached and the application's wake lock
        // is held.
        assertEquals(1, overlaysAfterScreenOff().size());
        assertTrue(app.getWakeLock().isHeld());
        // The service intent that the application started is run through create and startCommand.
        // The service must then be in the foreground with a notification on the app's channel.
        Intent started = shadowOf(app).getNextStartedService();
        KioskService service = Robolectric.buildService(KioskService.class, started).create().startCommand(0, 1).get();
        assertEquals(BrabeviaApplication.NOTIFICATION_CHANNEL_ID,
                shadowOf(service).getLastForegroundNotification().getChannelId());
    }

    @Test
    public void kioskOffDoesNothing() {
        // With the preference off there is no overlay, no wake lock was ever created and no
        // service was started.
        assertTrue(overlaysAfterScreenOff().isEmpty());
        assertNull(ShadowPowerManager.getLatestWakeLock());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
