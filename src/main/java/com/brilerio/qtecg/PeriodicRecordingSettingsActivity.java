package com.brilerio.qtecg;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.brilerio.qtecg.delegate.R;

import app.util.AppUtils;

public class PeriodicRecordingSettingsActivity extends b.b_2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        AppUtils.setupActivity(this);

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores it, and adding it again would duplicate it.
        if (savedInstanceState == null) {
            v()
                    .i()
                    .n(R.id.settings, new PeriodicRecordingSettingsFragment())
                    .g();
        }
        b.a_2 actionBar = E();
        if (actionBar != null) {
            actionBar.s(true);
        }

    }

    public static class PeriodicRecordingSettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pr_preferences, rootKey);
        }
    }
}
