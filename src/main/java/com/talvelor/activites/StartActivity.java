/*
 * Gives the user one screen to reach each system setting and in-app page that the control panel
 * needs, and asks for the phone-state permission on launch. Each button only starts an activity;
 * nothing here checks whether the service or notification access is already on.
 */
package com.talvelor.activites;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.talvelor.PrferenceActivities.SettingsPreference;
import com.talvelor.R;

/**
 * The launcher screen, also opened by the panel's settings button: the pages where the user turns
 * the accessibility service and notification access on, Customize and Settings.
 */
public class StartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        // Opens the system accessibility list rather than the service itself, since only the user
        // can switch a service on.
        findViewById(R.id.btn_enable_control_center).setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)));
        findViewById(R.id.btn_notification_access).setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)));
        findViewById(R.id.btn_customize).setOnClickListener(v -> startActivity(new Intent(this, CustomizeControlActivity.class)));
        findViewById(R.id.btn_settings).setOnClickListener(v -> startActivity(new Intent(this, SettingsPreference.class)));

        // The panel's network name needs the phone state.
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // Asked again on each launch until granted; request code 1 is not read back here.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
        }
    }
}
