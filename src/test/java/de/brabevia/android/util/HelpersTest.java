/*
 * Exercises the small utility classes under Robolectric. These are the main-thread event bus, the
 * connectivity monitor, the preference and session persistence, the toast, dialog and snackbar
 * builders, the stream and hex helpers, and the parcelable sparse array. The test instance itself
 * subscribes to the bus and records the delivering thread in heardOn. Work that the code posts to
 * the main looper only runs when idle() drains it, so tests call idle() before asserting on such
 * results.
 */
package de.brabevia.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;
import android.os.Parcel;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import de.brabevia.android.R;
import de.brabevia.android.downloader.request.IHttpRequest;
import de.brabevia.android.license.FEATURE;
import de.brabevia.android.models.ModelUser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Written only by hear(); it stays null if no event is delivered, which makes the assertSame
     * fail.
     */
    private Thread heardOn;

    @Subscribe
    public void hear(String event) {
        heardOn = Thread.currentThread();
    }

    /**
     * Robolectric's main looper runs posted tasks only when told to; this runs every task that is
     * due now.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mainThreadBusDeliversBackgroundPostsOnTheMainThread() throws Exception {
        MainThreadBus bus = new MainThreadBus();
        bus.register(this);
        Thread poster = new Thread(() -> bus.post("event"));
        // An exception on the posting thread is swallowed so that it cannot kill the runner; the
        // assertion on heardOn then reports the failure.
        poster.setUncaughtExceptionHandler((t, e) -> { });
        poster.start();
        poster.join();
        // The bus hands the background post to the main looper, so without idling the handler has
        // not run yet and heardOn is still null.
        idle();
        assertSame(Looper.getMainLooper().getThread(), heardOn);
    }

    @Test
    public void networkMonitorHearsChangesUntilStopped() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // With no active network at the start, the first availability is a change from offline and
        // is heard as '+'.
        shadowOf(cm).setActiveNetworkInfo(null);
        StringBuilder heard = new StringBuilder();
        NetworkConnectivityMonitor monitor = new NetworkConnectivityMonitor(app,
                new NetworkConnectivityMonitor.NetworkStateListener() {
                    public void onNetworkAvailable() { heard.append('+'); }
                    public void onNetworkLost() { heard.append('-'); }
                });
        monitor.startMonitoring();
        // wifi (1) up twice and lost; then wifi, cellular (2) comes up, wifi is lost, cellular lost
        for (int event : new int[] {1, 1, -1, 1, 2, -1, -2}) {
            // The absolute value picks the network id and the sign picks available (positive) or
            // lost (negative).
            Network net = ShadowNetwork.newInstance(Math.abs(event));
            // Every callback the monitor registered is driven directly, as the system would drive
            // it.
            for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
                if (event > 0) cb.onAvailable(net); else cb.onLost(net);
            }
        }
        // Tracing the events: 1 gives '+', the repeated 1 adds nothing, -1 gives '-', then 1 gives
        // '+', 2 adds nothing (already online), -1 adds nothing (network 2 is still up), and -2
        // gives '-'. Only changes of the overall online state are heard.
        assertEquals("+-+-", heard.toString());
        monitor.stopMonitoring();
        // Stopping unregisters every callback it added, so none remain with the shadow.
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void preferenceHelperTrimsServerUrlAndReadsPlainLicence() {
        // The value is trimmed before it is stored; a blank value removes the key instead of
        // storing an empty URL.
        PreferenceHelper.setCustomActivationServerUrl(" http://localhost:1 ");
        assertEquals("http://localhost:1", PreferenceHelper.getCustomActivationServerUrl());
        PreferenceHelper.setCustomActivationServerUrl(" ");
        assertFalse(PreferenceHelper.getPrefs().contains(PreferenceHelper.PREF_CUSTOM_ACTIVATION_SERVER_URL));
        // A licence stored as a plain string is read back as one feature id.
        PreferenceHelper.getPrefs().edit().putString("de.brabevia.pref.license", "2").commit();
        assertEquals(Collections.singleton("2"), PreferenceHelper.getFeatures());
    }

    @Test
    public void sessionIsSavedRestoredAndCleared() throws Exception {
        // Session state lives in static fields, so the test sets them directly and saveSession
        // persists them.
        Session.username = "anna";
        Session.password = "secret";
        Session.userid = 7;
        Session.modelUser = new ModelUser(new JSONObject().put("type", "MULTIJOB"));
        Session.setUserFeatures(Collections.singleton("1"));
        Session.saveSession();
        PreferenceHelper.setWebserviceUrl("http://localhost:9/own/");
        // The in-memory id and user are cleared, so the asserts below prove that isLoggedIn
        // restores them (userid back to 7) from saved state.
        Session.userid = -1;
        Session.modelUser = null;
        assertTrue(Session.isLoggedIn());
        assertEquals(7, Session.userid);
        assertTrue(Session.isMultiOrGlobalMode());
        // Saved feature "1" comes back as TIME_SCHEDULE_USER on the restored licence.
        assertTrue(Session.userLicense.hasFeature(FEATURE.TIME_SCHEDULE_USER));
        assertEquals("http://localhost:9/own/", IHttpRequest.HOST);
        Session.clearSession();
        assertFalse(Session.isLoggedIn());
        // HOST is static; it is reset so later tests talk to the default URL.
        IHttpRequest.resetToDefaultUrl();
    }

    private static TextView toastText() {
        // Toasts use a custom view whose text is in R.id.textView1; only the newest toast is
        // inspected.
        return ShadowToast.getLatestToast().getView().findViewById(R.id.textView1);
    }

    @Test
    public void uiHelperShowsToastsDialogAndSnackbar() {
        UiHelper.createOkToast(app, "saved");
        assertEquals("saved", toastText().getText().toString());
        // OK and error toasts have different solid backgrounds, compared as ARGB ints.
        assertEquals(0xFF1B5E20, ((ColorDrawable) toastText().getBackground()).getColor());
        UiHelper.createErrorToast(app, R.string.error_connection);
        assertEquals(app.getString(R.string.error_connection), toastText().getText().toString());
        assertEquals(0xFFB00020, ((ColorDrawable) toastText().getBackground()).getColor());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProgressDialog dialog = UiHelper.createProgressDialog(activity, R.string.main_login_wait);
        dialog.show();
        assertEquals(app.getString(R.string.main_login_wait), shadowOf(dialog).getMessage().toString());
        assertTrue(shadowOf(dialog).isCancelable());

        // The snackbar is attached to the activity's content view; idling lets it be shown before
        // its text view is looked up.
        UiHelper.createSnackbar(activity.findViewById(android.R.id.content), R.string.menu_settings);
        idle();
        assertEquals(app.getString(R.string.menu_settings),
                ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
    }

    @Test
    public void stringHelperReadsWholeStreamAndSurvivesReadErrors() {
        assertEquals("a\nb", StringHelper.convertInputStreamToString(new ByteArrayInputStream("a\nb".getBytes())));
        // A stream that fails on read yields an empty string rather than an exception or null.
        assertEquals("", StringHelper.convertInputStreamToString(new InputStream() {
            public int read() throws IOException { throw new IOException(); }
        }));
    }

    @Test
    public void printHelperJoinsHexBytesWithColons() {
        // Each byte becomes two lowercase hex digits, zero-padded (0 gives 00), joined by colons;
        // an empty array gives an empty string.
        assertEquals("0a:ff:00", PrintHelper.byteArrayToHex(new byte[] {0x0a, (byte) 0xff, 0}));
        assertEquals("", PrintHelper.byteArrayToHex(new byte[0]));
    }

    @Test
    public void parcelableSparseArrayKeepsItsEntriesThroughAParcel() {
        ParcelableSparseArray<String> array = new ParcelableSparseArray<>();
        // Keys are put out of order (3 before 1); values() returns them in key order, so the copy
        // reads [a, c].
        array.put(3, "c");
        array.put(1, "a");
        Parcel parcel = Parcel.obtain();
        array.writeToParcel(parcel, 0);
        // The parcel is rewound before reading; otherwise createFromParcel would start after the
        // written data.
        parcel.setDataPosition(0);
        ParcelableSparseArray<?> copy = ParcelableSparseArray.CREATOR.createFromParcel(parcel);
        assertEquals("c", copy.get(3));
        assertEquals("[a, c]", java.util.Arrays.toString(copy.values()));
    }
}
