/*
 * Robolectric tests that connect the accessibility service and drive its overlay through panel
 * states, tile colours, touch gestures on the handle, preference changes, the network name,
 * brightness, the settings buttons and shutdown. The shared helpers build the service, feed touch
 * sequences to statusBarView and idle the main looper, because the service does much of its work
 * in posted and delayed tasks. Two custom shadows supply a wallpaper colour and record
 * disableSelf. The tests read the service's fields directly to check visibility, expansion flags
 * and window layout parameters.
 */
package com.talvelor.services;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.app.KeyguardManager;
import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.quicksettings.TileService;
import android.telephony.SubscriptionManager;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talvelor.R;
import com.talvelor.activites.StartActivity;
import com.talvelor.background.PrefManager;
import com.talvelor.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import android.app.AppOpsManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MAccessibilityServiceTest {

    /** Robolectric's own WallpaperManager shadow does not load on SDK 35; this one has a magenta wallpaper. */
    @Implements(WallpaperManager.class)
    public static class MagentaWallpaper {
        @Implementation
        protected WallpaperColors getWallpaperColors(int which) {
            // Every wallpaper query gets magenta as the primary colour, so material tiles can be
            // checked against Color.MAGENTA.
            return new WallpaperColors(Color.valueOf(Color.MAGENTA), null, null);
        }
    }

    /** Records disableSelf, which Robolectric's shadow leaves out. */
    @Implements(AccessibilityService.class)
    public static class DisableRecorder extends ShadowAccessibilityService {
        /**
         * Set by disableSelf and read through Shadow.extract after each start command.
         */
        boolean disabled;

        @Implementation
        protected void disableSelf() {
            disabled = true;
        }
    }

    static void idle() {
        // Runs everything due on the main looper within three seconds, covering the delayed posts
        // and animations the service starts.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    static MAccessibilityService connect() {
        // setupService only creates the service. onServiceConnected is called by hand so the
        // overlay gets built and added, and idling then lets its posted setup finish.
        MAccessibilityService service = Robolectric.setupService(MAccessibilityService.class);
        service.onServiceConnected();
        idle();
        return service;
    }

    /** A touch from (x, fromY) to (x, toY) on the overlay, as the window delivers it. */
    static void swipe(MAccessibilityService service, float x, float fromY, float toY) {
        // All three events share one down time, and the single MOVE jumps straight to toY, so
        // equal fromY and toY make a tap.
        long now = SystemClock.uptimeMillis();
        service.statusBarView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, fromY, 0));
        service.statusBarView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, toY, 0));
        service.statusBarView.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, toY, 0));
        idle();
    }

    private static void writeSettings(Context context, int mode) {
        // Sets the write-settings app op for this app, which Settings.System.canWrite follows.
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), context.getPackageName(), mode);
    }

    private static int tint(View tile) {
        // setTileState tints with ColorStateList.valueOf, so the default colour is the tile's
        // current colour.
        return tile.getBackgroundTintList().getDefaultColor();
    }

    @Test
    public void connectShowsHalfOpenPanelWithColouredTiles() {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // Registers a fake TileService that answers ACTION_QS_TILE, so Utils.getQSIconList lists
        // it as the first quick-settings tile.
        ComponentName tileService = new ComponentName(context.getPackageName(), "com.example.NightLightTile");
        ServiceInfo info = shadowOf(context.getPackageManager()).addServiceIfNotPresent(tileService);
        info.nonLocalizedLabel = "Night light";
        shadowOf(context.getPackageManager()).addIntentFilterForService(tileService, new IntentFilter(TileService.ACTION_QS_TILE));
        // The key default colour becomes tileColor, which the fake tile must show.
        new PrefManager(context).setKeyDefaultColor(Color.RED);

        MAccessibilityService service = connect();

        // The connected service starts half expanded with three pages, a hidden page indicator and
        // pager swiping off.
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews().contains(service.statusBarView));
        assertEquals(View.VISIBLE, service.controlPanelView.getVisibility());
        assertTrue(service.isHalfExpanded);
        assertFalse(service.isFullExpanded);
        assertEquals(3, service.viewPager.getAdapter().getCount());
        assertEquals(View.GONE, service.pageIndicatorView.getVisibility());
        assertFalse(service.viewPager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));

        ViewGroup lowerGroup = service.adapter.mPanelViewOne.findViewById(R.id.lower_group);
        TextView qsTile = (TextView) lowerGroup.getChildAt(0);
        assertEquals("Night light", qsTile.getText().toString());
        assertEquals(Color.RED, tint(qsTile));
        // Wi-Fi reads as enabled here, so its tile carries the default Wi-Fi colour that reset
        // also writes.
        assertEquals(Color.parseColor("#1690fe"), tint(service.adapter.mPanelViewOne.findViewById(R.id.wifi_tile)));
        // Mobile data is off here: its tile is grey.
        assertEquals(context.getColor(R.color.tile_off_colr), tint(service.adapter.mPanelViewOne.findViewById(R.id.data_tile)));
    }

    @Test
    @Config(shadows = MagentaWallpaper.class)
    public void materialColoursTakeTheWallpaperColour() {
        Constants.setUseMaterialColor(org.robolectric.RuntimeEnvironment.getApplication(), true);
        MAccessibilityService service = connect();
        // The tile has no icon or component; hiding and reshowing the panel rebinds the pages with
        // the wallpaper colour.
        service.tiles.add(new com.talvelor.entity.TileInfo("Night light", null, null));
        service.showHidePanel(false, false);
        service.showHidePanel(true, false);
        idle();

        ViewGroup lowerGroup = service.adapter.mPanelViewOne.findViewById(R.id.lower_group);
        assertEquals(Color.MAGENTA, tint(lowerGroup.getChildAt(0)));
    }

    @Test
    public void tapOpensAndDragsExpandStepBackAndHide() {
        MAccessibilityService service = connect();
        service.showHidePanel(false, false);
        idle();
        assertFalse(service.isHalfExpanded);

        // Equal ends make a tap, which opens the half panel from hidden and hides the handle
        // arrow.
        swipe(service, 1, 5, 5);
        assertTrue(service.isHalfExpanded);
        assertEquals(View.VISIBLE, service.controlPanelView.getVisibility());
        assertEquals(View.GONE, service.statusBarView.findViewById(R.id.down_arrow).getVisibility());

        // A long drag down from half goes to full and shows the page indicator; each upward drag
        // of 200 then steps back one state, first to half and then to hidden.
        swipe(service, 1, 10, 300);
        assertTrue(service.isFullExpanded);
        assertEquals(View.VISIBLE, service.pageIndicatorView.getVisibility());

        swipe(service, 1, 300, 100);
        assertFalse(service.isFullExpanded);
        assertTrue(service.isHalfExpanded);

        swipe(service, 1, 300, 100);
        assertFalse(service.isHalfExpanded);
        assertEquals(View.INVISIBLE, service.controlPanelView.getVisibility());
        // Once hidden again, the panel is invisible and the window shrinks back to the handle
        // height.
        assertEquals((int) (68 * service.getResources().getDisplayMetrics().scaledDensity), service.localLayoutParams.height);
    }

    @Test
    public void swipeGoesToTheSystemShadeWhenLockedOrInFullScreen() {
        MAccessibilityService service = connect();
        service.showHidePanel(false, false);
        idle();
        // With showing on lock and in full screen turned off, swipes in those states must go to
        // the system shade.
        Constants.setShowOnLock(service, false);
        Constants.SetShowInFullScreen(service, false);
        idle();

        // Unlocked and not in full screen: the swipe opens the panel.
        swipe(service, 0, 10, 300);
        assertTrue(service.isHalfExpanded);
        // An ordinary swipe opens the panel, sets the window flags to flagKeyBoard and performs no
        // global action.
        assertEquals(service.flagKeyBoard, service.localLayoutParams.flags);
        assertTrue(shadowOf(service).getGlobalActionsPerformed().isEmpty());
        service.showHidePanel(false, false);
        idle();

        // While locked, a swipe at the right edge asks for quick settings and one at the left asks
        // for notifications. Then, unlocked but in full screen, the left swipe again asks for
        // notifications.
        shadowOf((KeyguardManager) service.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        swipe(service, service.statusBarParentView.getWidth() - 1, 10, 300);
        swipe(service, 0, 10, 300);
        shadowOf((KeyguardManager) service.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(false);
        service.statusBarView.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_FULLSCREEN);
        swipe(service, 0, 10, 300);

        // The global actions arrive in the order of the three blocked swipes, and the panel never
        // opened.
        assertEquals(java.util.Arrays.asList(AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS,
                AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS, AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS),
                shadowOf(service).getGlobalActionsPerformed());
        assertFalse(service.isHalfExpanded);
    }

    @Test
    public void handleFollowsGestureSettingTopMarginAndRotation() {
        MAccessibilityService service = connect();
        service.showHidePanel(false, false);
        idle();
        float scaledDensity = service.getResources().getDisplayMetrics().scaledDensity;

        Constants.setTopMargin(service, 40);
        idle();
        View arrow = service.statusBarView.findViewById(R.id.down_arrow);
        // The stored margin is applied to the arrow multiplied by scaledDensity and truncated.
        assertEquals((int) (40 * scaledDensity), ((FrameLayout.LayoutParams) arrow.getLayoutParams()).topMargin);

        // Turning CONTROL_GESTURE off shrinks the window height to one scaled unit, and turning it
        // back on restores the handle height.
        android.preference.PreferenceManager.getDefaultSharedPreferences(service).edit().putBoolean("CONTROL_GESTURE", false).apply();
        idle();
        assertEquals((int) scaledDensity, service.localLayoutParams.height);
        android.preference.PreferenceManager.getDefaultSharedPreferences(service).edit().putBoolean("CONTROL_GESTURE", true).apply();
        idle();
        assertEquals((int) (68 * scaledDensity), service.localLayoutParams.height);

        // A landscape rotation, announced by a configuration broadcast, shrinks the window just as
        // the gesture switch does.
        shadowOf(((WindowManager) service.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        service.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        idle();
        assertEquals((int) scaledDensity, service.localLayoutParams.height);
    }

    @Test
    public void networkNameBrightnessAndButtons() {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // Subscription 2 is the default for data, so its name is expected rather than that of the
        // first one listed; without READ_PHONE_STATE the label stays invisible.
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(2);
        shadowOf(context.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setDisplayName("Other").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setDisplayName("Carrier").buildSubscriptionInfo());
        MAccessibilityService service = connect();
        TextView network = service.statusBarView.findViewById(R.id.network_tv);
        assertEquals(View.INVISIBLE, network.getVisibility());

        // Granting the permission and reshowing the panel fills in the name.
        shadowOf(service.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        service.showHidePanel(false, false);
        service.showHidePanel(true, false);
        idle();
        assertEquals(View.VISIBLE, network.getVisibility());
        assertEquals("Carrier", network.getText().toString());

        SeekBar.OnSeekBarChangeListener slider = shadowOf(service.brightness_seek_bar).getOnSeekBarChangeListener();
        // With write settings refused, the slider opens the permission screen; once allowed, the
        // same move stores 200 as the brightness.
        writeSettings(service, AppOpsManager.MODE_ERRORED);
        slider.onProgressChanged(service.brightness_seek_bar, 200, true);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(service).getNextStartedActivity().getAction());
        writeSettings(service, AppOpsManager.MODE_ALLOWED);
        slider.onProgressChanged(service.brightness_seek_bar, 200, true);
        assertEquals(200, Settings.System.getInt(service.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));

        // Each settings icon opens its screen and closes the panel; the notification icon passes
        // this package in EXTRA_APP_PACKAGE.
        service.statusBarView.findViewById(R.id.app_setting_iv).performClick();
        idle();
        assertEquals(StartActivity.class.getName(), shadowOf(service).getNextStartedActivity().getComponent().getClassName());
        assertFalse(service.isHalfExpanded);

        service.showHidePanel(true, false);
        idle();
        service.statusBarView.findViewById(R.id.notification_setting_iv).performClick();
        idle();
        Intent settings = shadowOf(service).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(service.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertFalse(service.isHalfExpanded);
    }

    @Test
    @Config(shadows = DisableRecorder.class)
    public void startMessageDisablesAndTurningOffCleansUp() {
        MAccessibilityService service = connect();
        String self = new ComponentName(service, MAccessibilityService.class).flattenToString();
        // Listing the service as enabled and notifying keeps exactly one observer on the
        // enabled-services setting, and emptying the list removes it.
        Settings.Secure.putString(service.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, self);
        service.getContentResolver().notifyChange(MAccessibilityService.ENABLED_ACCESSIBILITY_SERVICES, null);
        idle();
        assertEquals(1, shadowOf(service.getContentResolver()).getContentObservers(MAccessibilityService.ENABLED_ACCESSIBILITY_SERVICES).size());

        Settings.Secure.putString(service.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "");
        service.getContentResolver().notifyChange(MAccessibilityService.ENABLED_ACCESSIBILITY_SERVICES, null);
        idle();
        assertTrue(shadowOf(service.getContentResolver()).getContentObservers(MAccessibilityService.ENABLED_ACCESSIBILITY_SERVICES).isEmpty());

        // A start message of 1 leaves the service on, while 0 makes it call disableSelf.
        service.onStartCommand(new Intent().putExtra("com.control.center.intent.MESSAGE", 1), 0, 1);
        assertFalse(((DisableRecorder) org.robolectric.shadow.api.Shadow.extract(service)).disabled);
        service.onStartCommand(new Intent().putExtra("com.control.center.intent.MESSAGE", 0), 0, 2);
        assertTrue(((DisableRecorder) org.robolectric.shadow.api.Shadow.extract(service)).disabled);
    }
}
