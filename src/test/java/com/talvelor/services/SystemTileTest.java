/*
 * Checks panel tiles that work through the system's quick-settings shade, and the torch tile,
 * which switches the camera torch directly. A shade tile click asks for
 * GLOBAL_ACTION_QUICK_SETTINGS, then showShade fakes the shade's window and a window-state event,
 * so the service looks for a clickable node with the tile's label. A button below the status bar
 * is clicked, the shade dismissed and the panel left half expanded; a button at the top is left
 * alone and a settings screen opens instead; a custom tile with no matching button gives a toast.
 */
package com.talvelor.services;

import static com.talvelor.services.MAccessibilityServiceTest.connect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import com.talvelor.R;
import com.talvelor.entity.TileInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SystemTileTest {

    /** Shows a shade window holding one clickable button named label, with its top at top. */
    private static AccessibilityNodeInfo showShade(MAccessibilityService service, String label, int top) {
        // Both the root and the event carry the system UI package name.
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName("com.android.systemui");
        AccessibilityNodeInfo button = AccessibilityNodeInfo.obtain();
        button.setText(label);
        button.setClickable(true);
        // A 100 by 100 square whose top edge is at top, so top 0 puts it at the top of the screen
        // and 200 puts it below.
        button.setBoundsInScreen(new Rect(0, top, 100, top + 100));
        shadowOf(root).addChild(button);
        AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
        shadowOf(window).setType(AccessibilityWindowInfo.TYPE_SYSTEM);
        shadowOf(window).setRoot(root);
        // Replaces the service's whole window list with this single system window.
        shadowOf(service).setWindows(Collections.singletonList(window));

        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.android.systemui");
        service.onAccessibilityEvent(event);
        // One second of looper time lets any work the service posts with a delay run before the
        // caller checks the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return button;
    }

    @Test
    public void wifiTileClicksTheShadeButton() {
        MAccessibilityService service = connect();
        service.adapter.mPanelViewOne.findViewById(R.id.wifi_tile).performClick();
        // At this point there is no shade window yet, so only the global action has happened.
        assertEquals(Collections.singletonList(AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS), shadowOf(service).getGlobalActionsPerformed());

        AccessibilityNodeInfo button = showShade(service, "Wi-Fi", 200);

        assertEquals(Collections.singletonList(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(button).getPerformedActions());
        assertTrue(shadowOf(service).getGlobalActionsPerformed().contains(AccessibilityService.GLOBAL_ACTION_DISMISS_NOTIFICATION_SHADE));
        assertTrue(service.isHalfExpanded);
    }

    @Test
    public void withoutAButtonBelowTheStatusBarTheSettingsScreenOpens() {
        MAccessibilityService service = connect();
        // The button found on the shade is at top 0, above the status bar's lower edge, so the
        // service falls back to opening the data roaming settings screen from its own context.
        service.adapter.mPanelViewOne.findViewById(R.id.data_tile).performClick();

        AccessibilityNodeInfo inStatusBar = showShade(service, "Mobile data", 0);

        assertTrue(shadowOf(inStatusBar).getPerformedActions().isEmpty());
        assertFalse(service.isHalfExpanded);
        assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, shadowOf(service).getNextStartedActivity().getAction());
    }

    @Test
    public void quickSettingsTileWithoutButtonShowsToast() {
        MAccessibilityService service = connect();
        // A tile with only a name; hiding and then showing the panel rebuilds the tiles so that it
        // appears as the first child of lower_group.
        service.tiles.add(new TileInfo("Night light", null, null));
        service.showHidePanel(false, false);
        service.showHidePanel(true, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((android.view.ViewGroup) service.adapter.mPanelViewOne.findViewById(R.id.lower_group)).getChildAt(0).performClick();
        // buttonName holds the label the service will look for on the shade.
        assertEquals("Night light", service.buttonName);

        // The shade offers only "Wi-Fi", so nothing matches "Night light".
        showShade(service, "Wi-Fi", 200);

        assertEquals("No setting found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void torchTileSwitchesTheTorch() throws Exception {
        CameraManager cameraManager = (CameraManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // Camera "0" is registered before connect(), so it already exists when the service is set
        // up and the torch is switched.
        shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        MAccessibilityService service = connect();
        View torch = service.adapter.mPanelViewOne.findViewById(R.id.torch_tile);

        torch.performClick();
        assertTrue(shadowOf(cameraManager).getTorchMode("0"));
        // The on state shows as this fixed tint, and the off state below as the tile_off_colr
        // resource.
        assertEquals(Color.parseColor("#FF9A1E"), torch.getBackgroundTintList().getDefaultColor());

        torch.performClick();
        assertFalse(shadowOf(cameraManager).getTorchMode("0"));
        assertEquals(service.getColor(R.color.tile_off_colr), torch.getBackgroundTintList().getDefaultColor());
    }
}
