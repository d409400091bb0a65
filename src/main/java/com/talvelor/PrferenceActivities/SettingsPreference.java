/*
 * Shows the app's settings screen, inflated from the settings XML, whose widgets save straight
 * into the default shared preferences.
 */
package com.talvelor.PrferenceActivities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.talvelor.R;

/**
 * The settings screen. Its switch writes CONTROL_GESTURE, which MAccessibilityService listens to.
 */
public class SettingsPreference extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
