/*
 * Collects a username and password, sends a login request through the application's downloader
 * factory, and on success copies the returned user data into Session and opens MainActivity.
 * doLogin resets the request host to the default before each attempt. loginCallback handles both
 * the first answer and a repeat sent to a web service URL, so one login can take two round trips.
 * When Session is already logged in, onCreate skips the form and forwards straight to
 * MainActivity, passing on any NFC tag that started this activity.
 */
package de.brabevia.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import de.brabevia.android.downloader.IDownloader;
import de.brabevia.android.downloader.IDownloaderCallback;
import de.brabevia.android.downloader.alarmupdater.AlarmUpdater;
import de.brabevia.android.downloader.request.IHttpRequest;
import de.brabevia.android.downloader.request.RequestLogin;
import de.brabevia.android.downloader.response.ResponseLogin;
import de.brabevia.android.license.FEATURE;
import de.brabevia.android.preferences.PrefsActivity;
import de.brabevia.android.schedule.updater.net.AssignmentUpdateStarter;
import de.brabevia.android.util.LogSyncHelper;
import de.brabevia.android.util.PreferenceHelper;
import de.brabevia.android.util.Session;
import de.brabevia.android.util.UiHelper;
import de.brabevia.zlog.ZLog;

/**
 * Activity for the login page.
 * Shown on startup when login is not saved or after the user logged out.
 */
public class LoginActivity extends Activity {

    /**
     * Held so cancelling the progress dialog can cancel it.
     */
    private IDownloader<ResponseLogin> loginDownloader;
    /**
     * Second request, sent to the web service URL given by the first answer or stored in
     * preferences.
     */
    private IDownloader<ResponseLogin> loginDownloaderRedirect;

    private IDownloaderCallback<ResponseLogin> loginCallback;

    private ProgressDialog progDialog;
    private EditText loginEdit;
    private EditText passEdit;
    private Parcelable nfcParcelable;
    /**
     * Time of the last accepted login press; presses within one second of it are dropped.
     */
    private long lastLoginStartedMillis = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZLog.d("onCreate");
        // Checked before setContentView, so no form is built; changeToMainActivity also finishes
        // this activity.
        if (Session.isLoggedIn()) {
            changeToMainActivity();
        } else {
            setContentView(R.layout.activity_login);
            final Button loginButton = findViewById(R.id.button_login);
            loginEdit = findViewById(R.id.login);
            passEdit = findViewById(R.id.password);
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long nowMillis = System.currentTimeMillis();
                    ZLog.d("Millis since last login button press: "+(nowMillis-lastLoginStartedMillis));
                    // Example: accepted press at 10000 ms, next at 10600 ms gives 600, not above
                    // 1000, so it is ignored; a press at 11200 ms gives 1200 and starts a login.
                    if(nowMillis-lastLoginStartedMillis>1000) {
                        lastLoginStartedMillis = nowMillis;
                        doLogin();
                    }
                }
            });

            // Prefills the stored username; the password field starts empty.
            loginEdit.setText(PreferenceHelper.getUsername());
            passEdit.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key-down of Enter clicks, so key-up does not fire a second login;
                    // performClick still goes through the one-second guard.
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                            (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        loginButton.performClick();
                        return true;
                    }
                    return false;
                }
            });

            findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent settings = new Intent(LoginActivity.this,
                            PrefsActivity.class);
                    startActivity(settings);
                }
            });

            // Kept so the NFC tag that launched this activity reaches MainActivity after login.
            nfcParcelable = getIntent().getParcelableExtra(NfcAdapter.EXTRA_TAG);

            loginCallback = new IDownloaderCallback<ResponseLogin>() {
                @Override
                public void onDownloadSuccess(ResponseLogin response) {
                    // A non-empty URL in the answer is saved, and unless IHttpRequest already
                    // reports a self-hosted URL, the login is repeated there and this callback
                    // runs again with that answer.
                    if (response.getWebserviceUrl() != null && !response.getWebserviceUrl().equals("")) {
                        PreferenceHelper.setWebserviceUrl(response.getWebserviceUrl());
                        if (!IHttpRequest.isSelfHostedWebServiceUrl()) {
                            applyWebServiceUrlAndRunLogin(response.getWebserviceUrl());
                        }
                    } else {
                        // No URL in the answer means the login is final: the dialog and both
                        // downloaders are released and the user data is copied into Session.
                        if (progDialog != null && progDialog.isShowing()) {
                            progDialog.dismiss();
                        }
                        progDialog = null;
                        loginDownloader = null;
                        loginDownloaderRedirect = null;
                        Session.userid = response.getUserId();
                        Session.setUserFeatures(response.getAppFeatures());
                        Session.userorg = response.getUserOrg();
                        Session.modelUser = response.getUser();

                        // A user with no app feature is not let in: the session is cleared, an
                        // error shown, and the activity stays on the form.
                        if (Session.userLicense.getUserFeatures().size() > 0) {
                            // The session is persisted only when password saving is enabled;
                            // either way log sync, data updates and settings loading start before
                            // the switch to MainActivity.
                            if (PreferenceHelper.savePass()) {
                                Session.saveSession();
                            }
                            LogSyncHelper.startLogSyncIfEnabled(getApplicationContext());
                            registerDataUpdates();
                            getBrabeviaSettings();
                            changeToMainActivity();
                        } else {
                            Session.clearSession();
                            UiHelper.createErrorToast(LoginActivity.this, R.string.main_error_no_features);
                        }
                    }
                }

                @Override
                public void onDownloadError(ResponseLogin response) {
                    // On error, with a stored web service URL and no self-hosted URL reported, the
                    // login is retried against that URL with this same callback.
                    if (PreferenceHelper.getWebserviceUrl() != null && !PreferenceHelper.getWebserviceUrl().equals("")
                            && !IHttpRequest.isSelfHostedWebServiceUrl()) {
                        applyWebServiceUrlAndRunLogin(PreferenceHelper.getWebserviceUrl());
                    } else {
                        synchronized (this) {
                            if (progDialog != null) {
                                progDialog.dismiss();
                                progDialog = null;
                            }
                        }
                        loginDownloader = null;
                        if (response == null) { //error but no response. Probably error while setting up the connection.
                            UiHelper.createErrorToast(LoginActivity.this, R.string.error_connection);
                        } else {
                            // Codes -1 and 0 show nothing; 1, 3 and 4 show a toast; 2 also opens
                            // settings so a new code can be entered; any other code is ignored.
                            final int errCode = response.getError().getCode();
                            switch (errCode) {
                                case -1: //error case we don't handle
                                    break;
                                case 0: //success - this should never be the case here
                                    break;
                                case 1: //Code invalid
                                    UiHelper.createErrorToast(LoginActivity.this, R.string.main_code_incorrect);
                                    break;
                                case 2: //Code invalid, prompt to enter new code
                                    UiHelper.createErrorToast(LoginActivity.this, R.string.main_code_incorrect);
                                    Intent settings = new Intent(LoginActivity.this,
                                            PrefsActivity.class);
                                    startActivity(settings);
                                    break;
                                case 3: //pass or user invalid
                                    UiHelper.createErrorToast(LoginActivity.this, R.string.main_pass_incorrect);
                                    break;
                                case 4: //no features
                                    UiHelper.createErrorToast(LoginActivity.this, R.string.main_error_no_features);
                                    break;
                            }
                        }
                    }
                }
            };
        }

    }

    /**
     * Starts the login process.
     * Only shows a dialog if the internal error check succeeds.
     */
    public void doLogin() {
        //reset to default url first to check username and password against the default server
        IHttpRequest.resetToDefaultUrl();

        // Stored in Session because applyWebServiceUrlAndRunLogin reuses them for the repeated
        // request.
        Session.username = loginEdit.getText().toString();
        Session.password = passEdit.getText().toString();
        Session.prefcode = PreferenceHelper.getPrefCode();

        // An empty username or password sets a field error and returns before any dialog or
        // request; a later valid attempt clears the error.
        if (TextUtils.isEmpty(Session.username)) {
            // Check for a valid username.
            loginEdit.setError(getString(R.string.main_login_empty));
            return;
        } else {
            loginEdit.setError(null);
        }

        if (TextUtils.isEmpty(Session.password)) {
            passEdit.setError(getString(R.string.main_pass_empty));
            return;
        } else {
            passEdit.setError(null);
        }

        // Cancelling the dialog cancels both possible requests, the first and the repeated one,
        // and nulls them.
        progDialog = UiHelper.createProgressDialog(this, R.string.main_login_wait);
        progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                progDialog = null;
                if (loginDownloader != null) {
                    loginDownloader.cancel();
                    loginDownloader = null;
                }
                if (loginDownloaderRedirect != null) {
                    loginDownloaderRedirect.cancel();
                    loginDownloaderRedirect = null;
                }
            }
        });
        progDialog.show();
        // A new downloader for each attempt, taken from the application's factory, so a factory
        // set through setDownloaderFactory is used.
        loginDownloader = ((BrabeviaApplication)getApplication()).getDownloaderFactory().getAsyncDownloader(loginCallback, ResponseLogin.class);
        loginDownloader.download(new RequestLogin(Session.username, Session.password, Session.prefcode));
    }

    /**
     * finish removes the login screen from the back stack, so Back from MainActivity does not
     * return here.
     */
    public void changeToMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        if (nfcParcelable != null) {
            intent.putExtra(NfcAdapter.EXTRA_TAG, nfcParcelable);
        }
        startActivity(intent);
        finish();
    }

    private void applyWebServiceUrlAndRunLogin(String webserviceUrl) {
        // Sets the URL on IHttpRequest before creating the request, then sends the same Session
        // credentials with the same callback.
        IHttpRequest.setSelfHostedWebServiceUrl(webserviceUrl);
        loginDownloaderRedirect = ((BrabeviaApplication)getApplication()).getDownloaderFactory().getAsyncDownloader(loginCallback, ResponseLogin.class);
        loginDownloaderRedirect.download(new RequestLogin(Session.username, Session.password, Session.prefcode));
    }

    private void registerDataUpdates(){
        // The alarm is set only when shouldStartAlarm allows it.
        AlarmUpdater au = new AlarmUpdater(this);
        if(au.shouldStartAlarm()){
            au.setAlarm();
        }

        // Schedule data is force-updated only for users holding one of the two time-schedule
        // features.
        if(Session.userLicense.hasFeature(FEATURE.TIME_SCHEDULE_USER) ||
                Session.userLicense.hasFeature(FEATURE.TIME_SCHEDULE_JOB)) {
            new AssignmentUpdateStarter(this).forceUpdate();
        }

    }

    /**
     * Uses the settings service built in BrabeviaApplication.onCreate.
     */
    private void getBrabeviaSettings(){
        ((BrabeviaApplication) getApplication()).getBrabeviaSettingsService().onGetBrabeviaSettings();
    }
}
