/*
 * Shows the logged-in user's name from Session, opens PrefsActivity from the settings button and,
 * on logout, runs LogoutHelper before opening LoginActivity and finishing itself. onResume and
 * onPause flip a static flag that other code reads through isAppInBackground.
 */
package de.brabevia.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import de.brabevia.android.preferences.PrefsActivity;
import de.brabevia.android.util.LogoutHelper;
import de.brabevia.android.util.Session;

/**
 * The screen after login: shows who is logged in and leads to the settings and to logout.
 */
public class MainActivity extends Activity {

    /**
     * Static, so every instance shares it; it starts true, so the app counts as in the background
     * until a MainActivity first resumes.
     */
    private static boolean appInBackground = true;

    public static boolean isAppInBackground() {
        return appInBackground;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ((TextView) findViewById(R.id.user)).setText(getString(R.string.main_logged_in_as, Session.username));

        findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, PrefsActivity.class));
            }
        });

        findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Local data is cleared before LoginActivity starts, and finish removes this
                // screen so Back cannot return to it after logout.
                new LogoutHelper(MainActivity.this).onLogout();
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        appInBackground = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        appInBackground = true;
    }
}
