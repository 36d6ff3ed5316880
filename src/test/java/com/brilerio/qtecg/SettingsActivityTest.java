/*
 * Checks navigation from the settings screen to the periodic recording settings. The root
 * PreferenceFragmentCompat is found in the R.id.settings container and its periodic recording
 * preference is clicked. The Intent Robolectric captured then starts the next activity, whose own
 * fragment must hold the periodic_enabled preference.
 */
package com.brilerio.qtecg;

import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceFragmentCompat;

import com.brilerio.qtecg.delegate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void periodicRecordingEntryOpensItsSettings() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Idling the main looper lets the fragment transaction commit, so findFragmentById can
        // return the fragment.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat root = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        root.getPreferenceScreen().findPreference(settings.getString(R.string.key_periodic_recording)).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(PeriodicRecordingSettingsActivity.class.getName(), next.getComponent().getClassName());

        // Building the activity from the captured Intent starts it with whatever extras the
        // settings screen put in it.
        PeriodicRecordingSettingsActivity periodic = Robolectric.buildActivity(PeriodicRecordingSettingsActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat prefs = (PreferenceFragmentCompat) periodic.getSupportFragmentManager().findFragmentById(R.id.settings);
        assertNotNull(prefs.findPreference(periodic.getString(R.string.key_periodic_enabled)));
    }
}
