/*
 * Hosts the app's preference screen: the activity places SettingsFragment in the settings
 * container and shows an up arrow. The fragment inflates the root preferences and opens
 * PeriodicRecordingSettingsActivity when the periodic-recording entry is tapped.
 */
package com.brilerio.qtecg;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.util.AppUtils;

import base.BaseActivity;

import com.brilerio.qtecg.delegate.R;

public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        AppUtils.setupActivity(this);
        // Only on first creation: after recreation the fragment manager restores the fragment, and
        // replacing again would create a second instance.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings, new SettingsFragment())
                    .commit();
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
            // Looked up by the string resource key, so that key must match the one in the
            // preference XML.
            Preference pref = findPreference(getString(R.string.key_periodic_recording));
            pref.setOnPreferenceClickListener(preference -> {
                return openPeriodicRecordingSettings(preference);
            });
        }

        private boolean openPeriodicRecordingSettings(Preference preference) {
            Intent intent = new Intent(getContext(), PeriodicRecordingSettingsActivity.class);
            startActivity(intent);
            // Returning false reports the click as not handled by this listener.
            return false;
        }
    }
}
