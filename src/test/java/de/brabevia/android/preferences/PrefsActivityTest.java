/*
 * Drives PrefsActivity through Robolectric as a user would. open builds and shows the activity,
 * pref finds a preference in the fragment tagged "prefs_fragment", tapEntry clicks its list row
 * and tap clicks the toolbar. The tests check that summaries fall back to their default text, that
 * the back arrow works, that ten toolbar taps show or hide the activation server field, and that
 * the field checks and normalises URLs. They also cover the support, kiosk and log sync entries.
 * State passes between steps through the preferences that PreferenceHelper reads and writes.
 */
package de.brabevia.android.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import de.brabevia.android.R;
import de.brabevia.android.downloader.request.IHttpRequest;
import de.brabevia.android.kiosk.KioskManager;
import de.brabevia.android.util.LogSyncHelper;
import de.brabevia.android.util.PreferenceHelper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PrefsActivityTest {

    /**
     * This is the key of the activation server field. pref returns null for it while the field is
     * hidden.
     */
    private static final String SERVER = "de.brabevia.prefs.custom_activation_server";
    private PrefsActivity activity;

    private PrefsActivity open() {
        activity = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        return activity;
    }

    private Preference pref(String key) {
        return ((PreferenceFragment) activity.getFragmentManager().findFragmentByTag("prefs_fragment")).findPreference(key);
    }

    /** Taps the entry's row in the settings list, as a user would. */
    private void tapEntry(String key) {
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // The row is found by comparing the list item with the Preference object itself.
            if (list.getItemAtPosition(i) == pref(key)) {
                // getChildAt counts only the views on screen, so the first visible position is
                // subtracted from the adapter position.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
            }
        }
    }

    /**
     * Each click on the toolbar counts as one tap towards the ten that toggle the server field.
     */
    private void tap(int times) {
        for (int i = 0; i < times; i++) {
            ((Toolbar) activity.findViewById(R.id.toolbar)).performClick();
        }
    }

    @Test
    public void screenShowsSummariesAndBackArrowClosesIt() {
        PreferenceHelper.getPrefs().edit().putString("de.brabevia.prefs.code", "DEMO").commit();
        open();
        // A stored code is shown as the summary. Once the code is empty, the summary falls back to
        // the resource text.
        assertEquals("DEMO", pref("de.brabevia.prefs.code").getSummary());
        assertEquals(activity.getString(R.string.prefs_terminalName_sum), pref("de.brabevia.prefs.TerminalName").getSummary());
        // The summaries follow preference changes made while the screen is open, without reopening
        // it.
        PreferenceHelper.getPrefs().edit().putString("de.brabevia.prefs.TerminalName", "Gate 2")
                .putString("de.brabevia.prefs.code", "").commit();
        assertEquals("Gate 2", pref("de.brabevia.prefs.TerminalName").getSummary());
        assertEquals(activity.getString(R.string.prefs_code_sum), pref("de.brabevia.prefs.code").getSummary());

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.menu_settings), toolbar.getTitle());
        assertNotNull(toolbar.getNavigationIcon());
        // The back arrow is the toolbar's visible ImageButton child, and clicking it must finish
        // the activity.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton && toolbar.getChildAt(i).isShown()) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tenQuickTapsShowThenHideTheActivationServerField() {
        // A URL is stored, but the field stays hidden until the taps reveal it, so pref(SERVER) is
        // null.
        PreferenceHelper.setCustomActivationServerUrl("http://localhost:1");
        open();
        assertNull(pref(SERVER));
        // After nine taps and a 2.1 second pause, the tenth tap comes too late: no toast appears
        // and it starts a new series. With the nine taps that follow, that series reaches ten.
        tap(9);
        ShadowSystemClock.advanceBy(Duration.ofMillis(2100));
        tap(1);
        assertNull(ShadowToast.getLatestToast());
        tap(9);
        assertEquals(activity.getString(R.string.prefs_activation_server_shown), ShadowToast.getTextOfLatestToast());
        assertTrue(pref(SERVER) instanceof ServerUrlEditTextPreference);
        // Ten more taps hide the field again and also clear the stored URL.
        tap(10);
        assertEquals(activity.getString(R.string.prefs_activation_server_hidden), ShadowToast.getTextOfLatestToast());
        assertNull(pref(SERVER));
        assertEquals("", PreferenceHelper.getCustomActivationServerUrl());
    }

    private AlertDialog enter(ServerUrlEditTextPreference server, String url) {
        // DialogPreference.onClick is protected, so reflection opens the dialog the way a tap on
        // the entry would.
        ReflectionHelpers.callInstanceMethod(server, "onClick");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        server.getEditText().setText(url);
        // Running the looper carries out any work posted by the click before the test checks the
        // result.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void activationServerUrlIsCheckedAndStoredNormalised() {
        PreferenceHelper.setCustomActivationServerInputVisible(true);
        open();
        ServerUrlEditTextPreference server = (ServerUrlEditTextPreference) pref(SERVER);
        // A non-HTTP scheme and a URL with a query are rejected. The dialog stays open with the
        // error and nothing is stored.
        for (String bad : new String[]{"ftp://example.org", "example.org/?a=1"}) {
            AlertDialog dialog = enter(server, bad);
            assertTrue(dialog.isShowing());
            EditText field = server.getEditText();
            assertEquals(activity.getString(R.string.prefs_activation_server_invalid), field.getError().toString());
            dialog.dismiss();
            assertEquals("", PreferenceHelper.getCustomActivationServerUrl());
        }
        assertFalse(enter(server, " example.org/app// ").isShowing());
        assertEquals("https://example.org/app", PreferenceHelper.getCustomActivationServerUrl());
        assertEquals("https://example.org/app", server.getSummary());
        assertEquals("https://example.org/app/", IHttpRequest.HOST);

        // An empty entry clears the setting, and the summary falls back to the default text.
        enter(server, "");
        assertEquals("", PreferenceHelper.getCustomActivationServerUrl());
        assertEquals(activity.getString(R.string.prefs_activation_server_sum), server.getSummary());
    }

    @Test
    public void onlineSupportSharesTheDeviceInfo() {
        open();
        tapEntry("de.brabevia.prefs.online.support");
        // The support entry opens a chooser, and the text of the wrapped intent must contain the
        // device manufacturer and model.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains(Build.MANUFACTURER) && text.contains(Build.MODEL));
    }

    @Test
    public void kioskCheckboxTurnsKioskModeOn() {
        open();
        tapEntry(KioskManager.PREF_KIOSK_ENABLED);
        assertTrue(new KioskManager(activity).isEnabled());
    }

    @Test
    public void logSyncCheckboxTurnsLogUploadOnAndOff() {
        open();
        // Each tap toggles the checkbox, so two taps turn log upload on and then off again.
        tapEntry("de.brabevia.prefs.log.sync");
        assertTrue(LogSyncHelper.isLogSyncEnabled(activity));
        tapEntry("de.brabevia.prefs.log.sync");
        assertFalse(LogSyncHelper.isLogSyncEnabled(activity));
    }
}
