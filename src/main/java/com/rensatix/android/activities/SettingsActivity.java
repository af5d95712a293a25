/*
 * Hosts a PreferenceFragment whose screen, built from R.xml.preferences, fills the whole content
 * area and writes its values to the default shared preferences.
 */
package com.rensatix.android.activities;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import androidx.appcompat.app.AppCompatActivity;

import com.rensatix.android.visalia.R;

/**
 * The alert sound and vibration choices (soundsOn, useDefaultSound, vibrate) that
 * StopNotificationHelper reads from the default preferences.
 */
public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings);
        // The fragment is added only on first creation, because after a recreate the fragment
        // manager restores it itself and adding it again would stack a second copy.
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
