/*
 * Robolectric tests for the start screen's buttons and for the first switch on the settings
 * screen.
 */
package com.talvelor.activites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListView;

import com.talvelor.PrferenceActivities.SettingsPreference;
import com.talvelor.R;
import com.talvelor.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    /**
     * getNextStartedActivity returns and removes the oldest started intent, so each check reads
     * the intent from the click just before it: two system settings actions, then two of this
     * app's activities.
     */
    @Test
    public void eachButtonOpensItsScreen() {
        StartActivity activity = Robolectric.setupActivity(StartActivity.class);

        activity.findViewById(R.id.btn_enable_control_center).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        activity.findViewById(R.id.btn_notification_access).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        activity.findViewById(R.id.btn_customize).performClick();
        assertEquals(CustomizeControlActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btn_settings).performClick();
        assertEquals(SettingsPreference.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsSwitchWritesControlGesture() {
        SettingsPreference activity = Robolectric.setupActivity(SettingsPreference.class);
        ListView list = activity.getListView();
        // Lays out the preference rows so item 0 can be clicked; the click turns the
        // CONTROL_GESTURE switch off.
        shadowOf(list).populateItems();

        shadowOf(list).performItemClick(0);

        // The fallback of true shows that false was really written, and
        // Constants.getControlEnabled reports the same value.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("CONTROL_GESTURE", true));
        assertFalse(Constants.getControlEnabled(activity));
    }
}
