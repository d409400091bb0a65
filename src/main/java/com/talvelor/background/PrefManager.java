/*
 * Reads and writes the four tile colours (default, data, torch and Wi-Fi) as ints in the app's
 * default shared preferences. Each getter falls back to its built-in colour until a setter has
 * stored a value. Setters write with apply, so later reads see the change at once while the disk
 * write finishes in the background.
 */
package com.talvelor.background;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

/**
 * The four tile colours. Each default is the value that Reset all on the Customize screen writes.
 */
public class PrefManager {

    /**
     * Key for the general tile colour, which getDefaultColor reads and Constants.getWallpaperColor
     * falls back to.
     */
    private static final String KEY_DEFAULT_COLOR = "KEY_DEFAULT_COLOR";
    private static final String DATA_DEFAULT_COLOR = "DATA_DEFAULT_COLOR";
    private static final String TORCH_DEFAULT_COLOR = "TORCH_DEFAULT_COLOR";
    private static final String WIFI_DEFAULT_COLOR = "WIFI_DEFAULT_COLOR";

    private final SharedPreferences preferences;

    public PrefManager(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Color.parseColor runs on every call, even when a stored value is returned.
     */
    public int getDefaultColor() {
        return preferences.getInt(KEY_DEFAULT_COLOR, Color.parseColor("#272727"));
    }

    public void setKeyDefaultColor(int color) {
        preferences.edit().putInt(KEY_DEFAULT_COLOR, color).apply();
    }

    public int getDataDefaultColor() {
        return preferences.getInt(DATA_DEFAULT_COLOR, Color.parseColor("#04CB69"));
    }

    public void setDataDefaultColor(int color) {
        preferences.edit().putInt(DATA_DEFAULT_COLOR, color).apply();
    }

    public int getTorchDefaultColor() {
        return preferences.getInt(TORCH_DEFAULT_COLOR, Color.parseColor("#FF9A1E"));
    }

    public void setTorchDefaultColor(int color) {
        preferences.edit().putInt(TORCH_DEFAULT_COLOR, color).apply();
    }

    public int getWifiDefaultColor() {
        return preferences.getInt(WIFI_DEFAULT_COLOR, Color.parseColor("#1690fe"));
    }

    public void setWifiDefaultColor(int color) {
        preferences.edit().putInt(WIFI_DEFAULT_COLOR, color).apply();
    }
}
