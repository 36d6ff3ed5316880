/*
 * Settings screen that hosts one preference fragment inflated from the periodic recording
 * preferences XML, with an up button in the action bar.
 */
package com.brilerio.qtecg;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.preference.PreferenceFragmentCompat;

import com.brilerio.qtecg.delegate.R;

import app.util.AppUtils;

import base.BaseActivity;

public class PeriodicRecordingSettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        AppUtils.setupActivity(this);

        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings, new PeriodicRecordingSettingsFragment())
                    .commit();
        }
        ActionBar actionBar = getSupportActionBar();
        // The action bar may be absent, depending on the theme.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

    }

    public static class PeriodicRecordingSettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pr_preferences, rootKey);
        }
    }
}
