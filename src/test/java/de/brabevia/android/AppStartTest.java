/*
 * Starts the app under Robolectric and checks that startup completed: each of the five buses is a
 * MainThreadBus, the settings service exists, the image loader is initialised and the notification
 * channel is registered. It then clears the session, resolves the package's launch intent and
 * builds that activity, expecting LoginActivity with its login, password, login button and
 * settings views visible.
 */
package de.brabevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.brabevia.android.util.MainThreadBus;
import de.brabevia.android.util.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationStartsWholeAndLauncherShowsTheLoginScreen() throws Exception {
        BrabeviaApplication app = (BrabeviaApplication) RuntimeEnvironment.getApplication();
        for (Object bus : new Object[]{BrabeviaApplication.getScheduleBus(), BrabeviaApplication.getCheckpointBus(),
                BrabeviaApplication.getReceiptBus(), BrabeviaApplication.getCustomLayoutCommunicationBus(),
                BrabeviaApplication.getBrabeviaSettingsCommunicationBus()}) {
            assertTrue(bus instanceof MainThreadBus);
        }
        assertNotNull(app.getBrabeviaSettingsService());
        assertTrue(ImageLoader.getInstance().isInited());
        assertNotNull(app.getSystemService(NotificationManager.class)
                .getNotificationChannel(BrabeviaApplication.NOTIFICATION_CHANNEL_ID));
        assertNotNull(BrabeviaApplication.getOrientationEventListener()); // last line of onCreate

        // Without this, a saved session could send the launcher straight on to MainActivity, as
        // the saved-session case in LoginActivityTest shows.
        Session.clearSession();
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(main.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(launcher, main).setup().get();
        assertEquals(LoginActivity.class, login.getClass());
        for (int id : new int[]{R.id.login, R.id.password, R.id.button_login, R.id.settings}) {
            assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
        }
    }
}
