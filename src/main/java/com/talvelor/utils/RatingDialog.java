/*
 * Builds and shows a two-button alert dialog on the given activity, and records the user's choice
 * through Constants.setRatingDailoge.
 */
package com.talvelor.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.talvelor.BuildConfig;

/**
 * Asks the user to rate the app. Rate opens the store page and stops the dialog from being shown
 * again; Later only closes it.
 */
public class RatingDialog {

    private final Activity activity;

    public RatingDialog(Activity activity) {
        this.activity = activity;
    }

    public void showDialog() {
        new AlertDialog.Builder(activity)
                .setTitle("Enjoying the control center?")
                .setMessage("Please take a moment to rate the app.")
                .setPositiveButton("Rate", (dialog, which) -> {
                    // Cleared before the store is opened, so the dialog stays off even when no
                    // store app can handle the request.
                    Constants.setRatingDailoge(activity, false);
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID)));
                    } catch (ActivityNotFoundException e) {
                        // Without a store app the failure is only logged, and nothing else opens.
                        e.printStackTrace();
                    }
                })
                .setNegativeButton("Later", null)
                .show();
    }
}
