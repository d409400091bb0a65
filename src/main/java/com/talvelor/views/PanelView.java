/*
 * Each page is built for a fixed index and repainted by updateButtonStates, which reads live
 * system state and slices the service's shared tile list by page. Only the torch tile switches
 * anything directly. The other tiles hand a button name and an optional fallback intent to the
 * service and ask it to open the system shade. The torch state is learned only from the camera
 * callback, so the tile also follows torch changes made elsewhere. moveViews and setFullExpand
 * slide and show page one's lower group while the panel is dragged and when it settles.
 */
package com.talvelor.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talvelor.R;
import com.talvelor.entity.TileInfo;
import com.talvelor.services.MAccessibilityService;
import com.talvelor.utils.Utils;

/**
 * One page of the control panel. Page one holds the Wi-Fi, mobile-data and torch tiles in its
 * upper row and, below them, a lower group that shows only while the panel is fully expanded. The
 * quick-settings tiles that installed apps offer fill page one's lower group, then pages two and
 * three.
 */
public class PanelView extends FrameLayout {

    /**
     * updateButtonStates turns these counts into index ranges of the service's tile list.
     */
    private static final int FIRST_PAGE_TILES = 4;
    private static final int PAGE_TILES = 8;

    public final Utils utils;
    private final MAccessibilityService service;
    private final int page;
    private final View upperGroup;
    private final ViewGroup lowerGroup;
    private final TextView wifiTile, dataTile, torchTile;
    private final CameraManager cameraManager;
    /**
     * Sets the direction in moveViews: true slides the lower group up and out, false slides it
     * down and in.
     */
    private boolean expanded;
    /**
     * Mirrors the state reported by the camera callback; switchTorch asks for the opposite.
     */
    private boolean torchOn;

    private final CameraManager.TorchCallback torchCallback = new CameraManager.TorchCallback() {
        @Override
        public void onTorchModeChanged(String cameraId, boolean enabled) {
            // Fires for any camera id, not only the one switchTorch uses, and runs on the main
            // looper given at registration, so it may touch views.
            torchOn = enabled;
            setTileState(torchTile, torchOn, utils.torchColor);
        }
    };

    /** Writes the screen brightness where the app may write settings, else asks for that right. */
    private final SeekBar.OnSeekBarChangeListener brightnessListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // setProgress in updateButtonStates also triggers this callback, and skipping non-user
            // changes keeps that value from being written straight back.
            if (!fromUser) {
                return;
            }
            if (Settings.System.canWrite(service)) {
                Settings.System.putInt(service.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, progress);
            } else {
                // Without the write-settings right, every user move opens the screen that grants
                // it to this package, and the slider value is not stored.
                service.startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + service.getPackageName()))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    public PanelView(MAccessibilityService service, int page) {
        super(service);
        this.service = service;
        this.page = page;
        utils = service.utils;
        LayoutInflater.from(service).inflate(R.layout.panel_page, this);
        upperGroup = findViewById(R.id.upper_group);
        lowerGroup = findViewById(R.id.lower_group);
        wifiTile = findViewById(R.id.wifi_tile);
        dataTile = findViewById(R.id.data_tile);
        torchTile = findViewById(R.id.torch_tile);
        cameraManager = (CameraManager) service.getSystemService(Context.CAMERA_SERVICE);
        if (page == 0) {
            // Only page one registers its lower group, so Utils.updateAlpha fades this group and
            // no other. The group starts hidden until setFullExpand(true).
            utils.expandOnlyView = lowerGroup;
            lowerGroup.setVisibility(GONE);
            wifiTile.setOnClickListener(v -> openSystemTile("wi-fi", new Intent(Settings.ACTION_WIFI_SETTINGS)));
            dataTile.setOnClickListener(v -> openSystemTile("mobile data", new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS)));
            torchTile.setOnClickListener(v -> switchTorch());
            // The handler delivers torch callbacks on the main thread; doCleanUp removes this
            // registration.
            cameraManager.registerTorchCallback(torchCallback, new Handler(Looper.getMainLooper()));
        } else {
            // Later pages drop the system tiles so their lower group fills the page.
            upperGroup.setVisibility(GONE);
        }
    }

    /**
     * The service clicks the tile's button in the system shade, or opens launchIntent when it
     * finds none.
     */
    private void openSystemTile(String buttonName, Intent launchIntent) {
        // Both fields are set before expandSystemPanel so the service has them when it looks for
        // the button. A null intent, which quick-settings tiles pass, leaves no fallback.
        service.buttonName = buttonName;
        service.launchIntent = launchIntent == null ? null : launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        service.expandSystemPanel();
    }

    private void switchTorch() {
        try {
            // Uses the first camera id, and does nothing on a device with no cameras. Failures are
            // printed and dropped, and torchOn stays as it is because only the callback changes
            // it.
            String[] ids = cameraManager.getCameraIdList();
            if (ids.length > 0) {
                cameraManager.setTorchMode(ids[0], !torchOn);
            }
        } catch (CameraAccessException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void setTileState(View tile, boolean on, int color) {
        // The off state ignores color and always uses tile_off_colr.
        tile.setBackgroundTintList(ColorStateList.valueOf(on ? color : getResources().getColor(R.color.tile_off_colr)));
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setFullExpand(boolean fullExpand) {
        // Translation and alpha are reset because moveViews and Utils.updateAlpha may have left
        // the group shifted or faded mid-drag.
        lowerGroup.setTranslationY(0);
        lowerGroup.setAlpha(1);
        lowerGroup.setVisibility(fullExpand ? VISIBLE : GONE);
    }

    /**
     * Slides page one's lower group with the drag: in from above while half expanded, back up
     * while fully expanded, never further than maxDistance.
     */
    public void moveViews(float distance, float maxDistance) {
        // With maxDistance 200 while half expanded, a drag of 50 gives min(200, 50) - 200 = -150,
        // 250 gives 0 and -10 gives -200. While fully expanded, -80 stays -80, 30 clamps to 0 and
        // -500 clamps to -200.
        float offset = expanded ? Math.max(-maxDistance, Math.min(0, distance))
                : Math.max(0, Math.min(maxDistance, distance)) - maxDistance;
        // Made visible on every call, so a group that setFullExpand left GONE shows while it is
        // dragged.
        lowerGroup.setVisibility(VISIBLE);
        lowerGroup.setTranslationY(offset);
    }

    public void startPanelUpperAnimations() {
        upperGroup.startAnimation(AnimationUtils.loadAnimation(service, R.anim.fade_in_scale_up));
    }

    public void startPanelLowerAnimations() {
        lowerGroup.startAnimation(AnimationUtils.loadAnimation(service, R.anim.fade_in_scale_up));
    }

    /**
     * Shows each system tile on or off, the brightness, and binds this page's share of the
     * service's quick-settings tiles.
     */
    public void updateButtonStates() {
        if (page == 0) {
            WifiManager wifiManager = (WifiManager) service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            setTileState(wifiTile, wifiManager.isWifiEnabled(), utils.wifiColor);
            // A missing mobile_data entry counts as off.
            setTileState(dataTile, Settings.Global.getInt(service.getContentResolver(), "mobile_data", 0) == 1, utils.dataColor);
            setTileState(torchTile, torchOn, utils.torchColor);
            // Falls back to 128 when the brightness setting is missing; the listener is attached
            // only after the progress is set.
            service.brightness_seek_bar.setProgress(Settings.System.getInt(service.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128));
            service.brightness_seek_bar.setOnSeekBarChangeListener(brightnessListener);
        }
        // Page 0 takes tiles 0..3, page 1 takes 4..11 and page 2 starts at 4 + 8 = 12. With 10
        // tiles, page 1 gets 4..9, and page 2 has from 12 above to 10, so its loop does not run.
        int from = page == 0 ? 0 : FIRST_PAGE_TILES + (page - 1) * PAGE_TILES;
        int to = Math.min(service.tiles.size(), page == 0 ? FIRST_PAGE_TILES : from + PAGE_TILES);
        // Cleared first so repeated calls rebuild the tiles rather than add duplicates.
        lowerGroup.removeAllViews();
        for (int i = from; i < to; i++) {
            TileInfo tile = service.tiles.get(i);
            // Inflated with attachToRoot false so the result is the tile itself, castable to
            // TextView and added below.
            TextView view = (TextView) LayoutInflater.from(service).inflate(R.layout.qs_tile, lowerGroup, false);
            view.setText(tile.label);
            view.setCompoundDrawablesWithIntrinsicBounds(null, tile.icon, null, null);
            // Quick-settings tiles are always painted on with tileColor; their real state is not
            // read.
            setTileState(view, true, utils.tileColor);
            // The tile's label becomes the button name the service looks for, with no fallback
            // intent.
            view.setOnClickListener(v -> openSystemTile(tile.label, null));
            lowerGroup.addView(view);
        }
    }

    public void doCleanUp() {
        cameraManager.unregisterTorchCallback(torchCallback);
    }
}
