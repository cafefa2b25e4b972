/*
 * Hosts PreferenceFragment under a toolbar and counts quick toolbar taps to toggle the custom
 * activation server entry. The fragment is added under a tag only on first creation; after
 * recreation it is restored, and onTitleTapped finds it by that tag to call
 * setCustomActivationServerVisible.
 */
package de.brabevia.android.preferences;

import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.brabevia.android.R;
import de.brabevia.android.util.PreferenceHelper;

public class PrefsActivity extends AppCompatActivity {

    private static final String FRAGMENT_TAG = "prefs_fragment";
    /**
     * A toggle needs 10 taps, each within 2000 ms of the one before.
     */
    private static final int REQUIRED_TAPS = 10;
    private static final long MAX_TAP_INTERVAL_MILLIS = 2000;

    /**
     * The tap state lives in the activity and starts again at zero after recreation.
     */
    private int titleTapCount = 0;
    private long lastTitleTapMillis = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.menu_settings);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Tapping the toolbar 10 times within a short interval toggles
        // the custom activation server input.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTitleTapped();
            }
        });

        // A restored instance already has the fragment, so adding it again would create a
        // duplicate.
        if(savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.container, new PreferenceFragment(), FRAGMENT_TAG).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: // Back button
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void startOnlineSupport() {
        String deviceInfo=Build.MANUFACTURER   + " ("
                + Build.MODEL + ") - Android: "
                + Build.VERSION.RELEASE;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, deviceInfo);
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.prefs_online_support));
        startActivity(Intent.createChooser(intent, getString(R.string.prefs_online_support)));
    }

    private void onTitleTapped() {
        long now = SystemClock.elapsedRealtime();

        // The gap is measured from the previous tap, not the first: taps 1.5 s apart keep
        // counting, while a 2.1 s gap resets to 0 and that tap counts as 1.
        if (now - lastTitleTapMillis > MAX_TAP_INTERVAL_MILLIS) {
            titleTapCount = 0;
        }

        lastTitleTapMillis = now;
        titleTapCount++;

        if (titleTapCount >= REQUIRED_TAPS) {
            // Resetting lets another series of 10 taps toggle again.
            titleTapCount = 0;

            Fragment fragment = getFragmentManager().findFragmentByTag(FRAGMENT_TAG);

            if (fragment instanceof PreferenceFragment) {
                // The new state is the inverse of the stored flag, not of what is on screen.
                boolean visible = !PreferenceHelper.isCustomActivationServerInputVisible();
                ((PreferenceFragment)fragment).setCustomActivationServerVisible(visible);
                Toast.makeText(this, visible ? R.string.prefs_activation_server_shown : R.string.prefs_activation_server_hidden, Toast.LENGTH_SHORT).show();
            }
        }
    }

}
