/*
 * Wraps the app's default shared preferences with typed getters and setters, one key per setting.
 * It also answers two system questions: the wallpaper's main colour and whether the accessibility
 * service is enabled. Every call fetches the preferences afresh from the context, so nothing is
 * cached and values written elsewhere are seen at once. Defaults live only in the getters, so a
 * key that was never written reads as its default.
 */
package com.talvelor.utils;

import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.talvelor.background.PrefManager;
import com.talvelor.services.MAccessibilityService;

/**
 * Settings kept in the default shared preferences. MAccessibilityService listens to
 * CONTROL_GESTURE, SHOW_IN_LOCK, SHOW_IN_FULL_SCREEN and TOP_MARGIN by these exact keys.
 */
public class Constants {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getControlEnabled(Context context) {
        // On by default.
        return prefs(context).getBoolean("CONTROL_GESTURE", true);
    }

    public static boolean getShowOnLock(Context context) {
        return prefs(context).getBoolean("SHOW_IN_LOCK", true);
    }

    public static void setShowOnLock(Context context, boolean show) {
        prefs(context).edit().putBoolean("SHOW_IN_LOCK", show).apply();
    }

    public static boolean getShowInFullScreen(Context context) {
        return prefs(context).getBoolean("SHOW_IN_FULL_SCREEN", true);
    }

    public static void SetShowInFullScreen(Context context, boolean show) {
        prefs(context).edit().putBoolean("SHOW_IN_FULL_SCREEN", show).apply();
    }

    public static int getTopMargin(Context context) {
        // Returns 30 until a value is stored.
        return prefs(context).getInt("TOP_MARGIN", 30);
    }

    public static void setTopMargin(Context context, int topMargin) {
        prefs(context).edit().putInt("TOP_MARGIN", topMargin).apply();
    }

    public static boolean isUseMaterialColor(Context context) {
        return prefs(context).getBoolean("USE_MATERIAL_COLOR", false);
    }

    /**
     * Wallpaper colours can be read from API 27 on, so before that the value stored, and returned,
     * is always false.
     */
    public static boolean setUseMaterialColor(Context context, boolean use) {
        // Asking for true on API 26 stores false and returns false; on API 27 or later it stores
        // and returns true.
        boolean value = use && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1;
        prefs(context).edit().putBoolean("USE_MATERIAL_COLOR", value).apply();
        return value;
    }

    /**
     * The system wallpaper's primary colour, or the stored tile colour when it has none.
     */
    public static int getWallpaperColor(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // Only the system wallpaper is read, not the lock screen one.
            WallpaperColors colors = WallpaperManager.getInstance(context).getWallpaperColors(WallpaperManager.FLAG_SYSTEM);
            if (colors != null) {
                return colors.getPrimaryColor().toArgb();
            }
        }
        // Builds a new PrefManager on each call to read the stored tile colour.
        return new PrefManager(context).getDefaultColor();
    }

    public static boolean isWallpaperUpdated(Context context) {
        // Starts as true, so the first read after install reports an update.
        return prefs(context).getBoolean("WALLPAPER_UPDATED", true);
    }

    public static void setWallpaperUpdated(Context context, boolean updated) {
        prefs(context).edit().putBoolean("WALLPAPER_UPDATED", updated).apply();
    }

    public static boolean getRatingDailoge(Context context) {
        // Starts as true; RatingDialog sets it to false once the user chooses Rate.
        return prefs(context).getBoolean("RATING_DIALOG", true);
    }

    public static void setRatingDailoge(Context context, boolean show) {
        prefs(context).edit().putBoolean("RATING_DIALOG", show).apply();
    }

    public static boolean checkAccessibilityEnabled(Context context) {
        // The setting holds flattened component names joined by colons.
        String enabled = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        ComponentName service = new ComponentName(context, MAccessibilityService.class);
        if (enabled != null) {
            for (String name : TextUtils.split(enabled, ":")) {
                // Comparing parsed ComponentNames accepts both the full and the short class form.
                // A malformed entry unflattens to null and never matches.
                if (service.equals(ComponentName.unflattenFromString(name))) {
                    return true;
                }
            }
        }
        // Also false when the setting has never been written.
        return false;
    }
}
