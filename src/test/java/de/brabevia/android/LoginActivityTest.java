/*
 * Drives LoginActivity against a local Webservice test server by filling the login fields, calling
 * doLogin and waiting until a toast appears or the activity finishes. The cases cover empty
 * fields, a wrong password, a wrong or empty organisation code, a stopped server, a self-hosted
 * redirect and a saved session; the accepted password for anna still ends in the no-features
 * error.
 */
package de.brabevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.EditText;

import de.brabevia.android.downloader.request.IHttpRequest;
import de.brabevia.android.preferences.PrefsActivity;
import de.brabevia.android.util.PreferenceHelper;
import de.brabevia.android.util.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private Webservice webservice;
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        webservice = new Webservice();
        // Every test starts with the organisation code DEMO saved; the code-error case overwrites
        // it.
        PreferenceHelper.getPrefs().edit().putString("de.brabevia.prefs.code", "DEMO").commit();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        webservice.close();
    }

    private void login(String user, String password) throws Exception {
        ((EditText) activity.findViewById(R.id.login)).setText(user);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        // Resetting first makes the wait below depend on this login's toast, not on one left by an
        // earlier call in the same test.
        ShadowToast.reset();
        activity.doLogin();
        // The assertions must not run before the response arrives, so the wait ends only on a
        // toast or on the activity finishing.
        Webservice.await(() -> ShadowToast.getLatestToast() != null || activity.isFinishing());
    }

    private String toastText() {
        // The toast carries a custom view, so its text is read from that view's textView1.
        return ((android.widget.TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textView1))
                .getText().toString();
    }

    @Test
    public void rightPasswordIsRefusedWithoutFeaturesAndLeavesNoSession() throws Exception {
        login("anna", "secret");
        assertEquals(activity.getString(R.string.main_error_no_features), toastText());
        // A userid of -1 and an empty saved password show that nothing of the refused login was
        // kept.
        assertEquals(-1, Session.userid);
        assertEquals("", PreferenceHelper.getPass());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyRequest() throws Exception {
        login("", "secret");
        assertEquals(activity.getString(R.string.main_login_empty),
                ((EditText) activity.findViewById(R.id.login)).getError().toString());
        login("anna", "");
        assertEquals(activity.getString(R.string.main_pass_empty),
                ((EditText) activity.findViewById(R.id.password)).getError().toString());
        // No toast at all shows that both empty-field cases stopped before a request was sent.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void errorCodesOfTheWebserviceShowTheirMessages() throws Exception {
        login("anna", "wrong");
        assertEquals(activity.getString(R.string.main_pass_incorrect), toastText());
        login("carl", "secret");
        assertEquals(activity.getString(R.string.main_error_no_features), toastText());

        // With code OTHER only the message appears; with an empty code, further down, the same
        // message comes with PrefsActivity started.
        PreferenceHelper.getPrefs().edit().putString("de.brabevia.prefs.code", "OTHER").commit();
        login("anna", "secret");
        assertEquals(activity.getString(R.string.main_code_incorrect), toastText());
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());

        PreferenceHelper.getPrefs().edit().putString("de.brabevia.prefs.code", "").commit();
        login("anna", "secret");
        assertEquals(activity.getString(R.string.main_code_incorrect), toastText());
        Intent settings = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(PrefsActivity.class.getName(), settings.getComponent().getClassName());
    }

    @Test
    public void stoppedWebserviceGivesConnectionError() throws Exception {
        webservice.close();
        // The pause gives the server time to stop before the login is tried.
        Thread.sleep(200);
        login("anna", "secret");
        assertEquals(activity.getString(R.string.error_connection), toastText());
    }

    @Test
    public void selfHostedCustomerLogsInAgainAtItsWebservice() throws Exception {
        login("ben", "secret");
        // Logging in as ben moves IHttpRequest.HOST to the selfhosted path on the same local port,
        // and the login there still ends in the no-features error.
        String selfHosted = "http://localhost:" + webservice.port + "/selfhosted/";
        assertEquals(selfHosted, IHttpRequest.HOST);
        assertEquals(activity.getString(R.string.main_error_no_features), toastText());
    }

    @Test
    public void savedSessionGoesStraightToTheMainScreen() throws Exception {
        // userid is set to -1 so the in-memory session looks logged out and only the saved one is
        // left; the new activity then starts MainActivity and restores the username anna.
        Webservice.grantSession();
        Session.userid = -1;
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(),
                Shadows.shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertEquals("anna", Session.username);
    }
}
