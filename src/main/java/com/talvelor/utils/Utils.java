/*
 * Groups helpers for the overlay: display and status-bar sizes, the list of quick-settings tiles
 * that apps offer, a launch of this app's notification settings, bitmap decoding, a height
 * animation and the tile colours that PanelView paints with. The colour fields hold 0 until
 * setTileColor first runs.
 */
package com.talvelor.utils;

import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.service.quicksettings.TileService;
import android.view.View;

import com.talvelor.background.PrefManager;
import com.talvelor.entity.TileInfo;

import java.util.ArrayList;

/**
 * Screen sizes, the installed quick-settings tiles and the panel's tile colours. One instance
 * belongs to MAccessibilityService and is shared by all panel pages.
 */
public class Utils {

    /**
     * Used only by setTileColor to build a PrefManager; the other methods take a context as an
     * argument.
     */
    private final Context context;
    public int tileColor, wifiColor, torchColor, dataColor;
    /** Shown only while the panel is fully expanded; updateAlpha fades it while the user drags. */
    public View expandOnlyView;

    public Utils(Context context) {
        this.context = context;
    }

    public int getWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public int getHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public int getStatusBarHeight(Resources resources) {
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the dimension is not defined, so a missing resource yields
        // a height of 0 rather than an exception.
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    /**
     * Replaces the list's content with the TileService components that installed apps offer.
     */
    public void getQSIconList(Context context, ArrayList<TileInfo> tiles) {
        PackageManager pm = context.getPackageManager();
        // Cleared first so repeated calls replace the list instead of adding duplicates; with no
        // matching services the list ends up empty.
        tiles.clear();
        for (ResolveInfo info : pm.queryIntentServices(new Intent(TileService.ACTION_QS_TILE), 0)) {
            // Each entry keeps the service's package and class name, so its ComponentName names
            // that exact TileService.
            tiles.add(new TileInfo(info.loadLabel(pm).toString(), info.loadIcon(pm),
                    new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name)));
        }
    }

    public void startAppNotificationSetting(Context context) {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context such as the service.
        context.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public Bitmap getBitmapFromByteArray(byte[] bytes) {
        // A null array gives null, and BitmapFactory also returns null when the bytes cannot be
        // decoded.
        return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * The quick-settings tiles take color; the mobile-data tile always takes its own stored
     * colour. The panel pages paint their tiles with these in updateButtonStates.
     */
    public void setTileColor(int color, int wifiColor, int torchColor) {
        this.tileColor = color;
        this.wifiColor = wifiColor;
        this.torchColor = torchColor;
        this.dataColor = new PrefManager(context).getDataDefaultColor();
    }

    public void animateViewHeight(View view, int height) {
        // Starts from the current measured height: for example, 120 to 480 over the 250 ms below,
        // with each frame writing its value into the layout params, so the view must already have
        // layout params.
        ValueAnimator animator = ValueAnimator.ofInt(view.getHeight(), height);
        animator.addUpdateListener(animation -> {
            view.getLayoutParams().height = (int) animation.getAnimatedValue();
            // Changing LayoutParams.height alone does not re-measure the view, so a layout pass is
            // requested on every frame.
            view.requestLayout();
        });
        animator.setDuration(250);
        animator.start();
    }

    public void updateAlpha(float alpha) {
        // Does nothing until page one of the panel has registered its lower group here.
        if (expandOnlyView != null) {
            expandOnlyView.setAlpha(alpha);
        }
    }
}
