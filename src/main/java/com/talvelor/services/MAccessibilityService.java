/*
 * Draws a small grab handle at the top of the screen as an accessibility overlay, expands it into
 * a paged control panel with a notification list, and can open the system shade and click a named
 * tile there. onServiceConnected inflates and adds the overlay, then wires the touch listener,
 * both notification lists, the preference listener, the content observer and the broadcast
 * receiver. The touch listener and showHidePanel move the panel through three states kept in
 * isHalfExpanded and isFullExpanded: collapsed handle, half-open panel and fully open panel,
 * resizing the overlay window and swapping its flag set each time. Notification broadcasts reach
 * updateNotificationList through mInfoReceiver and are merged into notificationList, which two
 * adapters share. expandSystemPanel sets performClick so that the next matching window event
 * schedules FindButtonRunnable, whose retries removeRunnable bounds.
 */
package com.talvelor.services;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.animation.LayoutTransition;
import android.animation.ValueAnimator;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvelor.Controllers.SimSelectController;
import com.talvelor.R;
import com.talvelor.activites.StartActivity;
import com.talvelor.adaptar.ControlViewPagerAdapter;
import com.talvelor.adaptar.CustomNotificationAdapter;
import com.talvelor.adaptar.CustomNotificationIconAdapter;
import com.talvelor.background.PrefManager;
import com.talvelor.entity.Notification;
import com.talvelor.entity.TileInfo;
import com.talvelor.utils.Constants;
import com.talvelor.utils.ItemOffsetDecoration2;
import com.talvelor.utils.RecyclerItemTouchHelper;
import com.talvelor.utils.Utils;
import com.talvelor.views.CustomRecyclerView;
import com.talvelor.views.MyViewPager;
import com.talvelor.views.StatusBarParentView;
import com.rd.PageIndicatorView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

public class MAccessibilityService extends AccessibilityService {

    /**
     * ACTION_UP treats a vertical travel of more than 100 px, measured as event.getY() minus preY,
     * as a swipe. Anything shorter is handled as a tap or long press.
     */
    private static final int SWIPE_THRESHOLD = 100;
    /**
     * Static so every instance shares it. showHidePanel sets it to utils.getHeight when the panel
     * opens and to minStatusBarHeight when it closes, and enableControls sets it to 0 when the
     * handle is disabled. On the collapsed path before Android 12 it is multiplied by
     * scaledDensity to get the window height.
     */
    static int statusBarHeight;
    /**
     * MContentObserver compares each change URI with this one. When the enabled-services setting
     * changes and this service is no longer listed as enabled, cleanUp runs.
     */
    public static final Uri ENABLED_ACCESSIBILITY_SERVICES = Settings.Secure.getUriFor(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
    /**
     * Created in the instance initializer with the service's handler, registered near the end of
     * onServiceConnected and unregistered in cleanUp.
     */
    private static MContentObserver mContentObserver;
    /**
     * Used to load the shade's accessibility label from that package's resources and to recognise
     * its window events in onAccessibilityEvent.
     */
    public final String systemUiPackage = "com.android.systemui";
    /**
     * This name and the next are the two other packages whose window-state events also count as
     * the shade having opened when performClick is set.
     */
    String vivo = "com.vivo.upslide";
    String xiaomi = "com.miui.home";
    /**
     * Supplies the panel pages read as mPanelViewOne, mPanelViewTwo and mPanelViewThree. Those
     * fields can be null until the pager has created the pages, which is why most callers check
     * them first.
     */
    ControlViewPagerAdapter adapter;
    public AppCompatSeekBar brightness_seek_bar;
    public StatusBarParentView statusBarView;
    /**
     * Handle height in scaled units before Android 12. At scaledDensity 3 it gives a 150 px tall
     * window.
     */
    public int minStatusBarHeight = 50;
    /**
     * Recomputed on every swipe in ACTION_UP from the lock state, the full-screen state and the
     * two show-on preferences.
     */
    public boolean controlEnabled = true;
    public Utils utils;
    /**
     * isLongClick and isSingleClick are reset on ACTION_DOWN and flipped by longPressRunnable.
     * ACTION_UP reads them to choose between performLongClick and performClick.
     */
    public boolean isLongClick;
    public boolean isSingleClick;
    /**
     * Set by expandSystemPanel and cleared by onAccessibilityEvent on the first matching shade
     * event, so each call schedules at most one button search.
     */
    public boolean performClick;
    public boolean isPhoneLocked;
    PrefManager prefManager;
    View statusBarParentView;
    RelativeLayout controlPanelView;
    RelativeLayout date_parent_layout;
    /**
     * maxHeight and minHeight are the expanded and collapsed pager heights in pixels. tempHeight
     * holds the height computed during a drag and is reset to 0 on ACTION_DOWN, so a 0 on
     * ACTION_UP means the pager was not resized.
     */
    int maxHeight;
    int minHeight;
    int tempHeight;
    KeyguardManager myKM;
    /**
     * Kept in step with the SYSTEM_UI_FLAG_FULLSCREEN bit by the visibility listener set in
     * onServiceConnected.
     */
    private boolean isInFullScreen;
    MyViewPager viewPager;
    PageIndicatorView pageIndicatorView;
    Context mContext;
    /**
     * Shared by the list adapter and the icon adapter, so list indexes are adapter positions.
     * Every change to it is followed by a notify call on the adapters.
     */
    private final ArrayList<Notification> notificationList = new ArrayList<>();
    private CustomNotificationAdapter notificationAdapter;
    private CustomNotificationIconAdapter notificationIconAdapter;
    /**
     * While true, onAccessibilityEvent drops system UI window events whose first text equals
     * shadeName. expandSystemPanel turns it off for 2000 ms so that the shade it opens can trigger
     * the search.
     */
    private boolean overrideStock = false;
    /**
     * Label passed to findButtonAndClick when FindButtonRunnable searches the shade.
     */
    public String buttonName = "wi-fi";
    private SimSelectController simSelectController;
    private TextView network_tv;
    /**
     * Accessibility label of the notification shade loaded from the system UI package, with an
     * English fallback when the lookup fails.
     */
    private String shadeName;
    /**
     * Started by FindButtonRunnable when no button is clicked. If it is null, or starting it
     * throws, a "No setting found" toast is shown instead.
     */
    public Intent launchIntent = null;
    TextClock tv_control_center_time, tv_control_center_date;
    Animation fadeinAndScaleUp;
    RecyclerView rv_notifications_icon;
    LinearLayout.LayoutParams params;
    WindowManager.LayoutParams localLayoutParams;
    /**
     * flagNormal is applied while the window shows only the collapsed handle and flagKeyBoard
     * while the panel is open. showHidePanel swaps between them.
     */
    int flagNormal = 8913704;
    int flagKeyBoard = 8913696;
    SharedPreferences preferences;
    SharedPreferences.OnSharedPreferenceChangeListener listener;
    /**
     * Loaded at connect time and refreshed by the preference listener. ACTION_UP uses both to
     * decide whether a downward swipe opens this panel or the system one.
     */
    private boolean showOnLockScreen = true, showOnFullScreen = true;
    private AccessibilityNodeUtil accessibilityNodeUtil;
    private String packageName;
    /**
     * Created during construction and bound to the looper of that thread. It carries the find and
     * remove runnables, the override restore and the content observer's callbacks, and cleanUp
     * clears every message on it.
     */
    private final Handler handler = new Handler();
    /**
     * Handle height in scaled units on Android 12 and later, paired with a width of 20 units. At
     * scaledDensity 2.75 this is a 55 × 187 px tab.
     */
    private int minHeight_12 = 68;
    private CustomRecyclerView rv_notifications;
    private View cancel_notification_iv;
    WindowManager manager;
    private AppCompatImageView down_arrow;
    /**
     * Scaled and subtracted from the screen width for the pre-12 handle. With a 1080 px screen at
     * scaledDensity 3 the handle is 1080 − 240 = 840 px wide.
     */
    int widthPadding = 80;
    private BroadcastReceiver mInfoReceiver;

    /**
     * This exact instance is what onAccessibilityEvent posts and what removeRunnableCallback
     * removes by identity. Posting a different object would leave the retry loop in
     * FindButtonRunnable running after the 2000 ms cutoff.
     */
    public final Runnable findButtonRunnable = new FindButtonRunnable();
    /**
     * Posted 2000 ms after the search starts to stop its retries. FindButtonRunnable removes it as
     * soon as it finds a root, so it does not fire after a finished search.
     */
    public final Runnable removeRunnable = new removeRunnableCallback();

    /**
     * Stores the source package of every event with a package name. FindButtonRunnable later reads
     * that value to pick the window it searches. Everything runs inside a try, so an event with
     * unexpected content is logged rather than thrown out of the callback.
     */
    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        try {
            CharSequence packageName = accessibilityEvent.getPackageName();
            if (packageName != null) {
                this.packageName = packageName.toString();

                // packageName was already stored above for every event. Only window-state events
                // from other packages can go on to trigger the button search.
                if (accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && this.packageName != null
                        && !this.packageName.equals(getPackageName())) {

                    // Returning here skips the performClick check below, so the flag stays set. A
                    // later event that does not match the shade announcement can still start the
                    // search.
                    if (overrideStock && systemUiPackage.equals(accessibilityEvent.getPackageName().toString()) && !accessibilityEvent.getText().isEmpty() && shadeName.equals(accessibilityEvent.getText().get(0).toString())) {
                        return;
                    }

                    if (performClick && (systemUiPackage.equals(this.packageName) || vivo.equals(this.packageName) || xiaomi.equals(this.packageName))) {
                        performClick = false;
                        // The 620 ms delay gives the opened shade time to appear before
                        // FindButtonRunnable searches its windows. It reposts itself every 50 ms
                        // until it finds a root, and removeRunnableCallback at 2000 ms ends those
                        // retries.
                        handler.postDelayed(findButtonRunnable, 620);
                        handler.postDelayed(removeRunnable, 2000);
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing the handler first removes any queued FindButtonRunnable before
     * accessibilityNodeUtil is set to null. That matters because the runnable calls requireNonNull
     * on it. The long-press runnable lives on mHandler and is not touched here.
     */
    public final void cleanUp() {
        handler.removeCallbacksAndMessages(null);
        if (accessibilityNodeUtil != null) {
            accessibilityNodeUtil.accessibilityNodeInfoArrayList.clear();
            try {
                // A node that is null or already recycled makes this throw, and the error is
                // ignored so the remaining references are still cleared.
                accessibilityNodeUtil.accessibilityNodeInfo.recycle();
            } catch (Throwable ignored) {
            }

            accessibilityNodeUtil.context = null;
            accessibilityNodeUtil.accessibilityNodeInfo = null;
            accessibilityNodeUtil.sharedPreferences = null;
            accessibilityNodeUtil = null;
        }
        try {
            // Unregistering an observer that is not registered is tolerated by the surrounding
            // catch.
            getContentResolver().unregisterContentObserver(mContentObserver);
        } catch (Throwable ignored) {
        }
    }

    /**
     * From Android 12 the global dismiss-shade action is used. Older releases get the
     * close-system-dialogs broadcast, and any failure to send it is only logged.
     */
    public void closeStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            performGlobalAction(GLOBAL_ACTION_DISMISS_NOTIFICATION_SHADE);
        } else {
            try {
                this.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("noRespond", true));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Order matters. Sizes and layout params are set first, then the view is inflated and added,
     * then the notification lists, node util, preferences, observer and receiver are wired, and
     * the panel is shown last once every view it reads is bound. If statusbar_parent is missing,
     * the method shows a toast and returns before addView and every later registration.
     */
    @Override
    protected void onServiceConnected() {
        setTheme(R.style.AppTheme);
        mContext = this;
        prefManager = new PrefManager(this);
        // All three dimensions are read in pixels. maxDistance is passed to moveViews while
        // dragging and animating.
        maxHeight = (int) getResources().getDimension(R.dimen.expand_hight);
        minHeight = (int) getResources().getDimension(R.dimen.collapse_hight);
        maxDistance = getResources().getDimension(R.dimen.max_distance);

        try {
            // getIdentifier returns 0 when the string is absent, and getString(0) then throws.
            // That exception, or a missing package, is swallowed and the fallback below is used.
            Resources res = getPackageManager().getResourcesForApplication(systemUiPackage);
            shadeName = (res.getString(res.getIdentifier("accessibility_desc_notification_shade", "string", systemUiPackage)));
        } catch (Exception ignored) {
        }
        if (shadeName == null)
            shadeName = "Notification shade.";

        utils = new Utils(this);
        fadeinAndScaleUp = AnimationUtils.loadAnimation(this, R.anim.fade_in_scale_up);

        manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        localLayoutParams = new WindowManager.LayoutParams();
        localLayoutParams.type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
        localLayoutParams.gravity = Gravity.TOP | Gravity.CENTER;
        localLayoutParams.flags = flagNormal;

        // Android 12 and later get a narrow tab sized from minHeight_12. Earlier versions get a
        // strip as wide as the screen minus the scaled widthPadding and minStatusBarHeight tall.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            localLayoutParams.width = (int) (20 * getResources().getDisplayMetrics().scaledDensity);
            localLayoutParams.height = (int) (minHeight_12 * getResources().getDisplayMetrics().scaledDensity);
        } else {
            localLayoutParams.width = utils.getWidth(mContext) - (int) (widthPadding * getResources().getDisplayMetrics().scaledDensity);
            localLayoutParams.height = (int) (minStatusBarHeight * getResources().getDisplayMetrics().scaledDensity);
        }
        localLayoutParams.format = PixelFormat.TRANSLUCENT;

        //For Android 31 or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            statusBarView = (StatusBarParentView) LayoutInflater.from(this).inflate(R.layout.status_bar_12, null);

            down_arrow = statusBarView.findViewById(R.id.down_arrow);
            // On Android 12 and later a tap on the tab hides the arrow and opens the panel.
            // Because the touch listener always returns true, this listener only runs when
            // ACTION_UP calls view.performClick on a short tap.
            statusBarView.setOnClickListener(v -> {
                down_arrow.setVisibility(View.GONE);
                showHidePanel(true, false);
            });
        } else {
            statusBarView = (StatusBarParentView) LayoutInflater.from(this).inflate(R.layout.status_bar, null);
        }
        // Installs onTouchListener, which consumes every touch on the overlay.
        initializeGesture(statusBarView);

        // Tracks whether the foreground app is full screen through the SYSTEM_UI_FLAG_FULLSCREEN
        // bit. On Android 12 and later it also hides the arrow while full screen and shows it
        // again otherwise.
        statusBarView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    isInFullScreen = false;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        down_arrow.setVisibility(View.VISIBLE);
                    }

                } else {
                    isInFullScreen = true;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        down_arrow.setVisibility(View.GONE);
                    }
                }
            }
        });
        statusBarParentView = statusBarView.findViewById(R.id.statusbar_parent);
        if (statusBarParentView != null) {
            viewPager = statusBarParentView.findViewById(R.id.control_viewpager);
            pageIndicatorView = statusBarParentView.findViewById(R.id.pageIndicatorView);
            // Keeps up to two pages on each side of the current one instantiated, so panel pages
            // other than the current one can be reached through the adapter.
            viewPager.setOffscreenPageLimit(2);

            adapter = new ControlViewPagerAdapter(this);
            viewPager.setAdapter(adapter);

            controlPanelView = statusBarView.findViewById(R.id.panelParentView);
            brightness_seek_bar = statusBarView.findViewById(R.id.brighness_seek_bar);

            cancel_notification_iv = statusBarView.findViewById(R.id.cancel_notification_iv);

            statusBarView.findViewById(R.id.notification_setting_iv).setOnClickListener(v -> openNotificationSettings());
            // Walks the list from the end so that removing an entry does not shift the positions
            // still to be visited. Visible clearable rows get setAnimation with durations growing
            // by 100 ms, for example 300, 400 and 500 ms for three rows. Off-screen clearable rows
            // are removed at once, and each such removal calls cancelNotifications.
            cancel_notification_iv.setOnClickListener(v -> new Handler().post(new Runnable() {
                                                          @Override
                                                          public void run() {
                                                              int duration = 300;
                                                              for (int i = notificationList.size() - 1; i >= 0; i--) {
                                                                  if (notificationList.get(i).isClearable) {
                                                                      RecyclerView.ViewHolder holder = rv_notifications.findViewHolderForAdapterPosition(i);
                                                                      if (holder != null) {
                                                                          View view = holder.itemView;
                                                                          notificationAdapter.setAnimation(view, i, duration);
                                                                          duration += 100;

                                                                      } else {
                                                                          notificationList.remove(i);
                                                                          notificationAdapter.notifyDataSetChanged();
                                                                          notificationIconAdapter.notifyDataSetChanged();
                                                                          if (NotificationService.getInstance() != null) {
                                                                              NotificationService.getInstance().cancelNotifications();
                                                                          }
                                                                      }
                                                                  }
                                                              }
                                                          }
                                                      }
            ));
        } else {
            Toast.makeText(mContext, "Enable to Start Service Please Again Later", Toast.LENGTH_SHORT).show();
            return;
        }
        // Short-edges cutout mode lets the overlay be laid out into the display cutout area at the
        // top of the screen.
        localLayoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            localLayoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        try {
            // If adding the window fails, only a toast is shown and the method carries on wiring
            // listeners.
            manager.addView(statusBarView, localLayoutParams);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Unfortunately something didn't work. Please try again or contact the developer.", Toast.LENGTH_LONG).show();
        }

        //settings click
        statusBarView.findViewById(R.id.app_setting_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service
                    // context. The panel is then hidden with isOpenSettingApp set, which skips
                    // both the full-expand and collapse-to-half branches of showHidePanel.
                    startActivity(new Intent(MAccessibilityService.this, StartActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                showHidePanel(false, true);
            }
        });

        // Must run before the receiver is registered below, because updateNotificationList calls
        // both adapters this method creates.
        initNotifications();

        // Built with the status bar height and used by FindButtonRunnable to search and click.
        // cleanUp releases it.
        accessibilityNodeUtil = new AccessibilityNodeUtil(this, utils.getStatusBarHeight(getResources()));

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Filling tiles is posted, so it runs after onServiceConnected returns rather than
                // during it.
                utils.getQSIconList(mContext, tiles);
            }
        });

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Each recognised key reloads its value from Constants. CONTROL_GESTURE resizes the handle
        // at once, and TOP_MARGIN moves the arrow.
        listener = (sharedPreferences, key) -> {
            if (key.equals("CONTROL_GESTURE")) {
                enableControls(Constants.getControlEnabled(mContext));
            }
            if (key.equals("SHOW_IN_LOCK")) {
                showOnLockScreen = Constants.getShowOnLock(mContext);
            }

            if (key.equals("SHOW_IN_FULL_SCREEN")) {
                showOnFullScreen = Constants.getShowInFullScreen(mContext);
            }

            if (key.equals("TOP_MARGIN")) {
                updateArrowPos();

            }
        };
        // The listener only reports later changes, so the current values are read here once.
        showOnLockScreen = Constants.getShowOnLock(mContext);
        showOnFullScreen = Constants.getShowInFullScreen(mContext);

        SubscriptionManager sm = (SubscriptionManager) mContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        simSelectController = new SimSelectController(mContext, sm);

        preferences.registerOnSharedPreferenceChangeListener(listener);
        getContentResolver().registerContentObserver(ENABLED_ACCESSIBILITY_SERVICES, false, mContentObserver);
        tv_control_center_date = statusBarView.findViewById(R.id.tv_control_center_date);
        tv_control_center_time = statusBarView.findViewById(R.id.tv_control_center_time);
        date_parent_layout = statusBarView.findViewById(R.id.date_parent_layout);
        // With CHANGING enabled, the children of the date layout animate to their new bounds when
        // expandDateLayout shows or hides the clock.
        date_parent_layout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        network_tv = statusBarView.findViewById(R.id.network_tv);

        // Applies the saved top margin to the arrow once at start. Later changes arrive through
        // the TOP_MARGIN key.
        updateArrowPos();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        intentFilter.addAction(NotificationService.ACTION_NOTIFICATION);
        // One receiver handles both actions. Configuration changes resize the handle, and
        // notification broadcasts update the list.
        mContext.registerReceiver(mInfoReceiver, intentFilter);
        showHidePanel(true, false);
        super.onServiceConnected();
    }

    /**
     * down_arrow is only assigned on Android 12 and later, so the version guard also keeps it from
     * being dereferenced on older releases. The saved margin is in scaled units: 24 at
     * scaledDensity 2.5 gives 60 px.
     */
    private void updateArrowPos() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) down_arrow.getLayoutParams();
            layoutParams.setMargins(0, (int) (Constants.getTopMargin(mContext) * getResources().getDisplayMetrics().scaledDensity), 0, 0);
            down_arrow.requestLayout();
        }
    }

    /**
     * Opens the system notification settings and hides the panel on the settings path of
     * showHidePanel.
     */
    private void openNotificationSettings() {
        utils.startAppNotificationSetting(mContext);
        showHidePanel(false, true);
    }

    /**
     * A colour of 0 is replaced by the wallpaper colour or the saved default, following the same
     * material-colour rule as updateTileColors. A colour whose red, green and blue channels are
     * all above 220 is swapped for rgb(94, 123, 136). For example, 0xFFF0F0F0 is swapped, while
     * 0xFFFF0000 is returned unchanged.
     */
    private int getIconColor(int color) {
        if (color == 0) {
            if (Constants.isUseMaterialColor(mContext)) {
                return Constants.getWallpaperColor(mContext);
            } else {
                return prefManager.getDefaultColor();
            }
        }

        if (Color.red(color) > 220 && Color.blue(color) > 220 && Color.green(color) > 220) {
            return Color.rgb(94, 123, 136);
        }
        return color;
    }

    /**
     * Builds a Notification from the broadcast extras and either merges it into notificationList
     * or removes entries by key, then refreshes both adapters. Text extras default to "", key and
     * group_key default to id, and the post time defaults to now. Notifications from this app are
     * cancelled through NotificationService instead of being shown.
     */
    public void updateNotificationList(Intent intent) {
        String key = intent.getStringExtra("key");
        String pkg = intent.getStringExtra("package");
        if (pkg.equals(mContext.getPackageName())) {
            if (NotificationService.getInstance() != null) {
                NotificationService.getInstance().cancelNotificationById(key);
            }
            return;
        }

        Calendar cl = Calendar.getInstance();
        CharSequence substName = intent.getCharSequenceExtra("substName");
        CharSequence subText = intent.getCharSequenceExtra("subText");
        CharSequence titleBig = intent.getCharSequenceExtra("titleBig");
        CharSequence summaryText = intent.getCharSequenceExtra("summaryText");
        CharSequence infoText = intent.getCharSequenceExtra("info_text");

        int progressMax = intent.getIntExtra("progressMax", 0);
        int progress = intent.getIntExtra("progress", 0);
        boolean progressIndeterminate = intent.getBooleanExtra("progressIndeterminate", false);
        boolean showChronometer = intent.getBooleanExtra("showChronometer", false);

        boolean isGroupConversation = intent.getBooleanExtra("isGroupConversation", false);
        boolean isAppGroup = intent.getBooleanExtra("isAppGroup", false);
        boolean isGroup = intent.getBooleanExtra("isGroup", false);
        boolean isOngoing = intent.getBooleanExtra("isOngoing", false);
        String tag = intent.getStringExtra("tag");
        // tag and template are forced to non-null values because the merge below calls equals and
        // toLowerCase on them.
        if (tag == null)
            tag = "";
        int uId = intent.getIntExtra("uId", 0);
        String template = intent.getStringExtra("template");
        if (template == null)
            template = "";
        String id = intent.getStringExtra("id");

        // When neither group_key nor key is sent, both become id. group_key.equals(key) then holds
        // and the entry is treated as a group summary.
        String group_key = intent.getStringExtra("group_key");
        if (group_key == null)
            group_key = id;

        if (key == null)
            key = id;

        String appName = intent.getStringExtra("appName");
        CharSequence title = intent.getCharSequenceExtra("title");
        if (title == null)
            title = "";

        CharSequence text = intent.getCharSequenceExtra("text");
        if (text == null)
            text = "";

        CharSequence bigText = intent.getCharSequenceExtra("bigText");
        if (bigText == null)
            bigText = "";

        // The default used when no colour extra is sent is the action-text colour resource, and
        // getIconColor then adjusts the result.
        int color = getIconColor(intent.getIntExtra("color", getResources().getColor(R.color.noti_action_text_color)));
        boolean isClearable = intent.getBooleanExtra("isClearable", true);
        boolean isAdded = intent.getBooleanExtra("isAdded", true);
        // A missing postTime falls back to the current time, taken from the Calendar created
        // above.
        long postTime = intent.getLongExtra("postTime", cl.getTime().getTime());

        Bitmap icon = utils.getBitmapFromByteArray(intent.getByteArrayExtra("icon"));
        Bitmap senderIcon = utils.getBitmapFromByteArray(intent.getByteArrayExtra("largeIcon"));
        Bitmap picture = utils.getBitmapFromByteArray(intent.getByteArrayExtra("picture"));
        PendingIntent pendingIntent = intent.getParcelableExtra("pendingIntent");
        // If reading the actions list throws, actions stays null and the notification is still
        // built.
        ArrayList actions = null;
        try {
            actions = intent.getParcelableArrayListExtra("actions");
        } catch (Exception ete) {
        }

        if (isAdded) {
            Notification notification = new Notification(id, icon, senderIcon, title, text, 0, pkg, postTime, pendingIntent, actions, bigText, appName, isClearable, color, picture, group_key, key, isGroupConversation, isAppGroup, isGroup, isOngoing, tag, uId, template, substName, subText, titleBig, infoText, progressMax, progress, progressIndeterminate, summaryText, showChronometer);

            int index = -1;

            // The loop does not break, so when several entries share a group key the last one
            // wins.
            for (int i = 0; i < notificationList.size(); i++) {
                if (notificationList.get(i).groupKey.equals(group_key)) {
                    index = i;
                }
            }

            boolean isGroupNoti = false;
            // Summaries are entries whose key equals the group key or whose template is
            // MediaStyle. Below, InboxStyle templates and tags containing "summary" are handled
            // the same way.
            if (group_key.equals(key) || (notification.template != null && notification.template.equals("MediaStyle"))) {
                isGroupNoti = true;
            }

            // Clearability and progress are refreshed on every merge, even when the arriving item
            // is only stored as a child.
            if (index != -1) {
                notificationList.get(index).isClearable = isClearable;
                notificationList.get(index).progress = progress;
                notificationList.get(index).progressMax = progressMax;
                notificationList.get(index).progressIndeterminate = progressIndeterminate;

                // Summary-like items overwrite the existing entry in place. Other items go into
                // its keyMap under their own key unless isSameItem rejects them. For example, k2
                // arriving in group g with an empty tag is stored as keyMap entry k2 of the g
                // entry.
                if (isGroupNoti || notification.template.equals("InboxStyle") || notification.tag.toLowerCase().contains("summary")) {
                    updateNotificationItem(notification, index);
                } else if (!isSameItem(notification)) {
                    notificationList.get(index).keyMap.put(key, notification);
                }
            } else {
                notificationList.add(notification);
            }

        } else {
            // Removal matches top-level entries by key and walks backwards so that remove(i) does
            // not skip the next entry.
            for (int i = notificationList.size() - 1; i >= 0; i--) {
                if (notificationList.get(i).key.equals(key)) {
                    notificationList.remove(i);
                }
            }
        }

        notificationAdapter.notifyDataSetChanged();
        notificationIconAdapter.notifyDataSetChanged();
        // Re-evaluates which lists and the clear button are visible now that the list size may
        // have changed.
        setNotificationListVisibility(isFullExpanded);
    }

    /**
     * Kept between calls so that a decoded background can be recycled before the default image is
     * loaded.
     */
    private Bitmap bitmap;

    /**
     * Loads the user's background from the app-private imageDir when the file exists and is
     * readable, and falls back to the bundled control_bg when reading it fails. It always clears
     * the wallpaper-updated flag, so showHidePanel reloads only after the next change.
     */
    private void setBackgroundImage(ImageView control_bg_iv) {
        ContextWrapper cw = new ContextWrapper(mContext);
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath = new File(directory, getString(R.string.backgroundImageName));
        if (mypath.exists() && mypath.canRead()) {
            try (FileInputStream fis = new FileInputStream(mypath)) {
                bitmap = BitmapFactory.decodeStream(fis);

            } catch (IOException e) {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.control_bg);
                e.printStackTrace();
            }
            control_bg_iv.setImageBitmap(bitmap);
        } else {
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.control_bg);
            control_bg_iv.setImageBitmap(bitmap);
        }
        Constants.setWallpaperUpdated(mContext, false);
    }

    /**
     * Two hard-coded package rules: one package matches only when its template is empty, the other
     * only when its id is "0". A true result keeps the item out of the group entry's keyMap.
     */
    private boolean isSameItem(Notification item) {
        if (item.pack.equals("com.whatsapp") && item.template.equals("")) {
            return true;

        } else if (item.pack.equals("com.google.android.gm") && item.id.equals("0")) {
            return true;
        }
        return false;
    }

    /**
     * Copies the display fields onto the existing object rather than replacing it, so the entry
     * keeps its position and its keyMap. Fields not listed here, such as tag and uId, keep their
     * old values.
     */
    private void updateNotificationItem(Notification notification, int index) {
        notificationList.get(index).senderIcon = notification.senderIcon;
        notificationList.get(index).icon = notification.icon;
        notificationList.get(index).actions = notification.actions;
        notificationList.get(index).pendingIntent = notification.pendingIntent;
        notificationList.get(index).tv_title = notification.tv_title;
        notificationList.get(index).tv_text = notification.tv_text;
        notificationList.get(index).pack = notification.pack;
        notificationList.get(index).postTime = notification.postTime;
        notificationList.get(index).count = notification.count;
        notificationList.get(index).bigText = notification.bigText;
        notificationList.get(index).app_name = notification.app_name;
        notificationList.get(index).isClearable = notification.isClearable;
        notificationList.get(index).color = notification.color;
        notificationList.get(index).picture = notification.picture;
        notificationList.get(index).id = notification.id;
        notificationList.get(index).template = notification.template;
        notificationList.get(index).key = notification.key;
        notificationList.get(index).groupKey = notification.groupKey;
        notificationList.get(index).isAppGroup = notification.isAppGroup;
        notificationList.get(index).isGroup = notification.isGroup;
        notificationList.get(index).isOngoing = notification.isOngoing;
        notificationList.get(index).isGroupConversation = notification.isGroupConversation;
        notificationList.get(index).showChronometer = notification.showChronometer;
        notificationList.get(index).progress = notification.progress;
        notificationList.get(index).progressMax = notification.progressMax;
        notificationList.get(index).progressIndeterminate = notification.progressIndeterminate;
    }

    /**
     * Both recycler views are bound to the same notificationList: the icon row scrolls
     * horizontally and the full list vertically. The list also gets swipe-to-dismiss and an
     * overscroll direction marker.
     */
    private void initNotifications() {
        rv_notifications = statusBarView.findViewById(R.id.rv_notification_list);
        statusBarView.findViewById(R.id.notification_list_container).setClipToOutline(true);

        rv_notifications_icon = statusBarView.findViewById(R.id.rv_notification_icon);
        notificationAdapter = new CustomNotificationAdapter(this, notificationList,new NotificationListener() {
            @Override
            public void onItemClicked(Notification notification) {
                showHidePanel(false, false);
            }
        });
        notificationIconAdapter = new CustomNotificationIconAdapter(this, notificationList);

        rv_notifications_icon.setAdapter(notificationIconAdapter);
        rv_notifications_icon.setHasFixedSize(true);
        rv_notifications_icon.addItemDecoration(new ItemOffsetDecoration2(this, R.dimen.small_margin));
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rv_notifications_icon.setLayoutManager(linearLayoutManager);

        rv_notifications.setAdapter(notificationAdapter);
        rv_notifications.setHasFixedSize(true);
        rv_notifications.addItemDecoration(new ItemOffsetDecoration2(this, R.dimen.small_margin));
        LinearLayoutManager notificationLayoutManager = new LinearLayoutManager(this) {
            @Override
            public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
                int consumedPixels = super.scrollVerticallyBy(dy, recycler, state);

                int overscroll = dy - consumedPixels;
                if (overscroll > 0) {
                    rv_notifications.overScrollDirection = -1;
                } else if (overscroll < 0) {
                    rv_notifications.overScrollDirection = 1;
                }
                return consumedPixels;
            }
        };
        rv_notifications.setLayoutManager(notificationLayoutManager);

        // Swipes left or right dismiss a row. Stale positions outside the list are ignored. The
        // key is read and cancelled before the entry is removed, because removal would shift the
        // index.
        RecyclerItemTouchHelper itemTouchHelperCallback = new RecyclerItemTouchHelper(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, new RecyclerItemTouchHelper.RecyclerItemTouchHelperListener() {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
                if (position >= 0 && position < notificationList.size()) {
                    if (NotificationService.getInstance() != null) {
                        NotificationService.getInstance().cancelNotificationById(notificationList.get(position).key);
                    }
                    notificationList.remove(position);
                    notificationAdapter.notifyItemRemoved(position);
                    notificationIconAdapter.notifyDataSetChanged();
                }
            }
        });
        ItemTouchHelper notificationTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
        notificationTouchHelper.attachToRecyclerView(rv_notifications);
    }

    /**
     * Filled by utils.getQSIconList, which is posted during onServiceConnected.
     */
    public ArrayList<TileInfo> tiles = new ArrayList<>();

    /**
     * An intent whose MESSAGE extra equals 0 makes the service call disableSelf. A null intent, or
     * a SecurityException from disableSelf, is swallowed, and the superclass result is always
     * returned.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent.getIntExtra("com.control.center.intent.MESSAGE", -1) == 0) {
                try {
                    disableSelf();
                } catch (SecurityException e) {
                }
            }
        } catch (Exception e) {
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Animates from start to end over 250 ms and passes each frame's value, together with
     * maxDistance, to page one's moveViews.
     */
    public void animateExpandView(float start, float end) {
        ValueAnimator va = ValueAnimator.ofFloat(start, end);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float value = (Float) animation.getAnimatedValue();
                adapter.mPanelViewOne.moveViews(value, maxDistance);
            }
        });
        va.setDuration(250);
        va.start();
    }
    /**
     * Posted on mHandler 1000 ms after ACTION_DOWN to turn a tap into a long press.
     */
    public Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            isSingleClick = false;
            isLongClick = true;
        }
    };
    /**
     * Kept separate from handler, so cleanUp's removeCallbacksAndMessages does not cancel a
     * pending long press. ACTION_UP removes the press itself.
     */
    public final Handler mHandler = new Handler();

    @Override
    public void onInterrupt() {
    }

    /**
     * Searches the windows on screen for a root node belonging to the package of the latest event.
     * On success it clicks the button, cancels removeRunnable and closes the shade, and on failure
     * it hides the panel and starts launchIntent. Without a root it reposts itself. Started at 620
     * ms and cut at 2000 ms, it makes at most 28 attempts, at 620, 670 and so on up to 1970 ms.
     */
    public class FindButtonRunnable implements Runnable {

        @Override
        public void run() {

            List<AccessibilityWindowInfo> windows = getWindows();
            String currentPackage = packageName;
            Objects.requireNonNull(accessibilityNodeUtil);
            AccessibilityNodeInfo root = null;
            // Look for the root node of a window that belongs to the current package
            for (AccessibilityWindowInfo windowInfo : windows) {
                // Accessibility overlays, this service's own handle among them, are recycled and
                // never searched.
                if (windowInfo.getType() == AccessibilityWindowInfo.TYPE_ACCESSIBILITY_OVERLAY) {
                    windowInfo.recycle();
                    continue;
                }
                AccessibilityNodeInfo windowRoot = null;
                try {
                    // The window info is recycled as soon as its root is taken. If getRoot throws,
                    // windowRoot stays null and the next window is tried.
                    AccessibilityNodeInfo node = windowInfo.getRoot();
                    windowInfo.recycle();
                    windowRoot = node;
                } catch (Exception ignored) {
                }
                if (windowRoot != null && windowRoot.getPackageName().equals(currentPackage)) {
                    root = windowRoot;
                    break;
                }
            }
            if (root != null) {
                boolean result = accessibilityNodeUtil.findButtonAndClick(root, new NodeCheckerForSwitch(accessibilityNodeUtil), buttonName);
                root.recycle();
                // The search has ended, so the 2000 ms remover is cancelled before the shade is
                // closed.
                handler.removeCallbacks(removeRunnable);
                closeStatusBar();
                if (!result) {
                    showHidePanel(false, true);
                    if (launchIntent != null) {
                        try {
                            startActivity(launchIntent);
                        } catch (Exception e) {
                            Toast.makeText(MAccessibilityService.this, "No setting found", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(MAccessibilityService.this, "No setting found", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                handler.postDelayed(this, 50);
            }
        }

    }

    /**
     * Removes findButtonRunnable by identity, ending any retry still queued.
     */
    public class removeRunnableCallback implements Runnable {
        @Override
        public void run() {
            handler.removeCallbacks(findButtonRunnable);
        }
    }

    /**
     * Created with the service's handler, so onChange is delivered on that handler's thread.
     */
    public class MContentObserver extends ContentObserver {
        public MContentObserver(Handler handler) {
            super(handler);
        }

        public void onChange(boolean selfChange, Uri uri) {
            if (MAccessibilityService.ENABLED_ACCESSIBILITY_SERVICES.equals(uri)) {
                if (!Constants.checkAccessibilityEnabled(MAccessibilityService.this)) {
                    cleanUp();
                }
            }
        }
    }

    /**
     * preY is the view-relative y at ACTION_DOWN and is used for swipe distance. downRawY is the
     * screen y at that moment and is used for drag resizing.
     */
    float preY;
    private float downRawY;
    boolean isHalfExpanded = false;
    boolean isFullExpanded = false;

    public void initializeGesture(View view) {
        view.setOnTouchListener(onTouchListener);
    }

    /**
     * preUpdatePoint is the raw y at which the panel alpha was last updated. moveOffset is the
     * minimum movement in pixels before it is updated again.
     */
    float preUpdatePoint = 0;
    float moveOffset = 10;
    float maxDistance = 0;

    /**
     * Always returns true, so the view never sees the touch itself and clicks only happen through
     * the explicit performClick and performLongClick calls. ACTION_DOWN records the start,
     * ACTION_MOVE resizes the pager only while half expanded, and ACTION_UP decides between swipe,
     * tap and long press.
     */
    public View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The pager's params are kept in params so that ACTION_MOVE and ACTION_UP
                    // resize the same object.
                    params = (LinearLayout.LayoutParams) viewPager.getLayoutParams();

                    mHandler.postDelayed(longPressRunnable, 1000L);
                    isSingleClick = true;
                    isLongClick = false;

                    preY = event.getY();
                    downRawY = event.getRawY();
                    previousHeight = viewPager.getLayoutParams().height;
                    tempHeight = 0;
                    preUpdatePoint = event.getRawY();


                    // Tells page one which mode a gesture starts from: half expanded sets it to
                    // false, full expansion to true.
                    if (adapter != null && adapter.mPanelViewOne != null) {

                        if (isHalfExpanded) {
                            adapter.mPanelViewOne.setExpanded(false);
                        }
                        if (isFullExpanded) {
                            adapter.mPanelViewOne.setExpanded(true);
                        }
                    }

                    break;

                case MotionEvent.ACTION_MOVE:
                    if (isHalfExpanded) {
                        float difference;
                        // Dragging down grows the pager by the raw distance and is applied only
                        // while the result stays below maxHeight. Dragging up shrinks it while the
                        // result stays above minHeight. With previousHeight 400, downRawY 300 and
                        // rawY 450, tempHeight is 550.
                        if (event.getY() > downRawY) {
                            difference = event.getRawY() - downRawY;
                            tempHeight = (int) (previousHeight + difference);
                            if (tempHeight < maxHeight) {
                                params.height = tempHeight;
                            }
                        } else {
                            difference = downRawY - event.getRawY();
                            tempHeight = (int) (previousHeight - difference);
                            if (tempHeight > minHeight) {
                                params.height = tempHeight;
                            }
                        }
                        // Alpha is updated only after moving more than moveOffset since the last
                        // update, and only from 70% of maxHeight upward. At 85% it becomes (0.85 −
                        // 0.7) / 0.3 = 0.5.
                        if (Math.abs(event.getRawY() - preUpdatePoint) > moveOffset) {
                            preUpdatePoint = event.getRawY();
                            float per = (float) params.height / (float) maxHeight;
                            if (per >= 0.7) {
                                utils.updateAlpha((per - 0.7f) / 0.3f);
                            }
                        }
                        viewPager.setLayoutParams(params);
                        viewPager.requestLayout();

                        // Page one's views move with the raw distance from the touch-down point,
                        // bounded by maxDistance inside moveViews.
                        adapter.mPanelViewOne.moveViews(event.getRawY() - downRawY, maxDistance);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Lifting the finger always cancels a pending long press, so holding for more
                    // than 1000 ms is what makes a long press.
                    mHandler.removeCallbacks(longPressRunnable);

                    float differenceUpOndown = event.getY() - preY;

                    if (Math.abs(differenceUpOndown) > SWIPE_THRESHOLD) {


                        if (adapter != null && adapter.mPanelViewOne != null) {
                            // After a swipe, page one is put back into expanded mode 100 ms later.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.mPanelViewOne.setExpanded(true);
                                }
                            }, 100);
                        }

                        // A drag is judged by its final height. With minHeight 300, a release at
                        // 250 hides the panel, 420 expands it fully and 350 falls through to reset
                        // the pager.
                        if (tempHeight != 0 && tempHeight < minHeight) {
                            showHidePanel(false, false);
                            break;
                        } else if (tempHeight != 0 && tempHeight > minHeight + 100) {
                            showHidePanel(true, false);
                            break;
                        }

                        // Snaps the pager back to the collapsed height before the swipe is
                        // handled.
                        params.height = minHeight;
                        viewPager.setLayoutParams(params);
                        viewPager.requestLayout();

                        // showHidePanel only posts its work, so isHalfExpanded, read below, still
                        // holds the state from before this hide. It runs only while the panel is
                        // open: on the collapsed handle its delayed tasks would land after the
                        // show below and restore the handle's flags.
                        if (isHalfExpanded) showHidePanel(false, false);

                        // The panel is blocked on the lock screen or in full-screen apps when the
                        // matching preference is off.
                        isPhoneLocked = myKM.isKeyguardLocked();
                        if ((isPhoneLocked && !showOnLockScreen) || (isInFullScreen && !showOnFullScreen)) {
                            controlEnabled = false;
                        } else {
                            controlEnabled = true;
                        }
                        // Down swipes open this panel unless it is blocked or already open. In
                        // those cases the right half of the width opens the system quick settings
                        // and the left half the notifications: with a width of 1080, x = 600 is
                        // past 540 and opens quick settings.
                        if (differenceUpOndown > 0) {

                            if (!controlEnabled || isHalfExpanded) {
                                if (event.getX() > statusBarParentView.getWidth() >> 1) {
                                    performGlobalAction(GLOBAL_ACTION_QUICK_SETTINGS);
                                } else {
                                    performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
                                }
                            } else {
                                showHidePanel(true, false);
                            }
                        } else if (!isHalfExpanded) {
                            showHidePanel(false, false);

                        }
                    } else {
                        // A long press clears isSingleClick, so only one of the two clicks fires
                        // for a given touch.
                        if (isLongClick) {
                            isSingleClick = false;
                            view.performLongClick();
                        }
                        if (isSingleClick) {
                            view.performClick();

                        }
                    }
                    break;
            }
            return true;
        }
    };

    /**
     * The pager height at ACTION_DOWN, which ACTION_MOVE adds the drag distance to.
     */
    private int previousHeight = 0;

    /**
     * Turns off overrideStock so that the shade this method opens is not ignored, and sets
     * performClick so that its window event schedules the search. The previous override value is
     * restored after 2000 ms, the same time at which removeRunnable ends the search.
     */
    public void expandSystemPanel() {
        boolean wasOverridingStock = overrideStock;
        overrideStock = false;
        performClick = true;

        // On devices whose manufacturer string matches, the handle is hidden, HOME is pressed and
        // a downward swipe is dispatched. Every other device uses the quick-settings global
        // action.
        if (android.os.Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
            statusBarView.setVisibility(View.GONE);
            performGlobalAction(GLOBAL_ACTION_HOME);
            upDownGesture(false);
        } else {
            performGlobalAction(GLOBAL_ACTION_QUICK_SETTINGS);
        }

        if (wasOverridingStock) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    overrideStock = true;
                }
            }, 2000);
        }
    }

    //For Xiaomi modified code
    public void upDownGesture(boolean isUp) {
        // Dispatches a single 50 ms vertical stroke at three quarters of the screen width, between
        // 25% and 75% of the height, starting after 100 ms. On a 1080 × 2400 screen it runs at x =
        // 810 from y = 600 to 1800 when going down. The handle is made visible again 1000 ms after
        // the stroke completes.
        DisplayMetrics displaymetrics = this.getResources().getDisplayMetrics();
        GestureDescription.Builder gestureBuilder = new GestureDescription.Builder();
        Path path = new Path();
        double location2 = displaymetrics.heightPixels * .75;
        double location1 = displaymetrics.heightPixels * .25;
        int distance = (displaymetrics.widthPixels / 2) + (displaymetrics.widthPixels / 4);
        if (isUp) {
            path.moveTo(distance, (float) location2);
            path.lineTo(distance, (float) location1);
        } else {
            path.moveTo(distance, (float) location1);
            path.lineTo(distance, (float) location2);
        }

        gestureBuilder.addStroke(new GestureDescription.StrokeDescription(path, 100, 50));

        dispatchGesture(gestureBuilder.build(), new GestureResultCallback() {
            @Override
            public void onCompleted(GestureDescription gestureDescription) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        statusBarView.setVisibility(View.VISIBLE);
                    }
                }, 1000);
                super.onCompleted(gestureDescription);
            }
        }, null);
    }

    /**
     * Shows the clock when opening and hides it when closing. Setting each view's existing params
     * again requests a new layout, so the date layout's CHANGING transition animates the shift.
     */
    private void expandDateLayout(boolean isOpen) {
        ViewGroup.LayoutParams layoutParams = date_parent_layout.getLayoutParams();
        RelativeLayout.LayoutParams layoutParams_date = (RelativeLayout.LayoutParams) tv_control_center_date.getLayoutParams();
        RelativeLayout.LayoutParams layoutParams_network = (RelativeLayout.LayoutParams) network_tv.getLayoutParams();
        if (isOpen) {
            tv_control_center_time.setVisibility(View.VISIBLE);

        } else {
            tv_control_center_time.setVisibility(View.GONE);

        }
        date_parent_layout.setLayoutParams(layoutParams);
        tv_control_center_date.setLayoutParams(layoutParams_date);
        network_tv.setLayoutParams(layoutParams_network);


    }


    /**
     * When expanded, only the icon row shows. When collapsed with notifications, the full list and
     * the clear button show and the icon row is hidden. When collapsed and empty, the list and
     * clear button are hidden and the icon row keeps its current visibility.
     */
    private void setNotificationListVisibility(boolean isExpand) {
        if (notificationList.size() == 0 && !isExpand) {
            rv_notifications.setVisibility(View.GONE);
        } else {
            if (isExpand) {
                rv_notifications.setVisibility(View.GONE);
                rv_notifications_icon.setVisibility(View.VISIBLE);
                cancel_notification_iv.setVisibility(View.GONE);

            } else {
                rv_notifications.setVisibility(View.VISIBLE);
                rv_notifications_icon.setVisibility(View.GONE);
            }
        }

        if (notificationList.size() == 0 || isExpand) {
            cancel_notification_iv.setVisibility(View.GONE);

        } else {
            cancel_notification_iv.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Picks the tile colour with the same material-colour rule as getIconColor and applies it,
     * with the saved Wi-Fi and torch colours, to each panel page that exists.
     */
    private void updateTileColors() {

        int color;
        if (Constants.isUseMaterialColor(mContext)) {
            color = Constants.getWallpaperColor(mContext);
        } else {
            color = prefManager.getDefaultColor();

        }

        if (adapter != null && adapter.mPanelViewOne != null) {
            adapter.mPanelViewOne.utils.setTileColor(color, prefManager.getWifiDefaultColor(), prefManager.getTorchDefaultColor());
        }
        if (adapter != null && adapter.mPanelViewTwo != null) {
            adapter.mPanelViewTwo.utils.setTileColor(color, prefManager.getWifiDefaultColor(), prefManager.getTorchDefaultColor());
        }

        if (adapter != null && adapter.mPanelViewThree != null) {
            adapter.mPanelViewThree.utils.setTileColor(color, prefManager.getWifiDefaultColor(), prefManager.getTorchDefaultColor());
        }
    }

    private void updateSimStatus() {
        // The name is lowercased and then compared ignoring case. The label is hidden for "No
        // Permission" and "Sim 1", and INVISIBLE keeps its space in the layout.
        String networkName = simSelectController.getActiveSim().toString().toLowerCase();
        if (networkName.equalsIgnoreCase("No Permission") || networkName.equalsIgnoreCase("Sim 1")) {
            network_tv.setVisibility(View.INVISIBLE);
        } else {
            network_tv.setVisibility(View.VISIBLE);
            network_tv.setText(simSelectController.getActiveSim());
        }
    }

    /**
     * The whole body is posted, so the state flags change only after the caller returns. Showing
     * while half open expands fully. Hiding while fully open returns to half open when the pager
     * is taller than the threshold dimension. Any other case opens the panel from the handle or
     * collapses it to the handle, and the settings flag always falls into this last group.
     */
    public void showHidePanel(boolean isShow, boolean isOpenSettingApp) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                LinearLayout.LayoutParams pagerParams = (LinearLayout.LayoutParams) viewPager.getLayoutParams();

                if (isShow && isHalfExpanded && (!isOpenSettingApp)) {
                    viewPager.setPagingEnabled(true);
                    pageIndicatorView.setVisibility(View.VISIBLE);
                    expandDateLayout(true);
                    adapter.mPanelViewOne.setFullExpand(true);
                    pagerParams.height = (int) (getResources().getDimension(R.dimen.expand_hight));
                    adapter.mPanelViewOne.utils.animateViewHeight(viewPager, getResources().getDimensionPixelSize(R.dimen.expand_hight));
                    isFullExpanded = true;
                    setNotificationListVisibility(true);


                } else if (!isShow && isFullExpanded && (!isOpenSettingApp) && viewPager.getHeight() > getResources().getDimension(R.dimen.compat_control_corner_material)) {
                    viewPager.setCurrentItem(0);
                    viewPager.setPagingEnabled(false);
                    pageIndicatorView.setVisibility(View.GONE);
                    expandDateLayout(false);
                    adapter.mPanelViewOne.setFullExpand(false);
                    pagerParams.height = (int) (getResources().getDimension(R.dimen.collapse_hight));
                    adapter.mPanelViewOne.utils.animateViewHeight(viewPager, getResources().getDimensionPixelSize(R.dimen.collapse_hight));
                    isFullExpanded = false;
                    setNotificationListVisibility(false);

                } else {
                    // A background reload is posted 100 ms later when the wallpaper-updated flag
                    // is set, whether the panel is showing or hiding.
                    if (Constants.isWallpaperUpdated(mContext)) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setBackgroundImage(controlPanelView.findViewById(R.id.control_bg));
                            }
                        }, 100);
                    }
                    // A show request while the panel is already visible does nothing further, but
                    // a hide request always goes through.
                    if (!isShow || controlPanelView.getVisibility() != View.VISIBLE) {

                        updateTileColors();
                        if (isShow) {

                            updateSimStatus();
                            setNotificationListVisibility(false);
                            viewPager.setPagingEnabled(false);
                            pageIndicatorView.setVisibility(View.GONE);
                            // Half-open state: the window is resized to full width and
                            // utils.getHeight, and its flags are switched now. The panel itself
                            // becomes visible 100 ms later, after the window has grown.
                            isHalfExpanded = true;
                            statusBarHeight = utils.getHeight(mContext);
                            localLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                            localLayoutParams.height = statusBarHeight;

                            statusBarView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    controlPanelView.setVisibility(View.VISIBLE);
                                    // The pages are refreshed and animated only when they exist,
                                    // since the pager may not have created them yet.
                                    if (adapter != null && adapter.mPanelViewOne != null && adapter.mPanelViewTwo != null) {
                                        adapter.mPanelViewOne.setFullExpand(false);
                                        adapter.mPanelViewOne.updateButtonStates();
                                        adapter.mPanelViewTwo.updateButtonStates();
                                        adapter.mPanelViewThree.updateButtonStates();
                                        adapter.mPanelViewOne.startPanelUpperAnimations();
                                        adapter.mPanelViewOne.startPanelLowerAnimations();
                                    }


                                }
                            }, 100);


                            // The flag set is changed before updateViewLayout, so the single
                            // window update applies both the new size and the new flags.
                            localLayoutParams.flags = flagKeyBoard;

                            if (statusBarParentView != null) {
                                manager.updateViewLayout(statusBarParentView, localLayoutParams);
                            }

                        } else {

                            // The hide path resets the pager to page 0, clears both expansion
                            // flags and animates the pager to its collapsed height.
                            viewPager.setCurrentItem(0);
                            expandDateLayout(false);
                            isFullExpanded = false;
                            isHalfExpanded = false;

                            if (adapter != null && adapter.mPanelViewOne != null) {
                                adapter.mPanelViewOne.utils.animateViewHeight(viewPager, getResources().getDimensionPixelSize(R.dimen.collapse_hight));
                            }

                            statusBarView.findViewById(R.id.error_text).setVisibility(View.GONE);
                            statusBarHeight = minStatusBarHeight;
                            controlPanelView.setVisibility(View.INVISIBLE);

                            // The handle size is restored the same way onServiceConnected first
                            // set it, but the window only takes it when the 300 ms task below
                            // calls updateViewLayout.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                                localLayoutParams.width = (int) (20 * getResources().getDisplayMetrics().scaledDensity);
                                localLayoutParams.height = (int) (minHeight_12 * getResources().getDisplayMetrics().scaledDensity);

                            } else {
                                localLayoutParams.height = (int) (statusBarHeight * getResources().getDisplayMetrics().scaledDensity);
                                localLayoutParams.width = utils.getWidth(mContext) - (int) (widthPadding * getResources().getDisplayMetrics().scaledDensity);
                            }

                            // On Android 12 and later the arrow fades in over 500 ms, starting 600
                            // ms after the hide.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                new Handler().postDelayed(() -> {
                                    Animation fadeIn = new AlphaAnimation(0, 1);
                                    fadeIn.setInterpolator(new DecelerateInterpolator());
                                    fadeIn.setDuration(500);

                                    down_arrow.setAnimation(fadeIn);
                                    down_arrow.setVisibility(View.VISIBLE);

                                }, 600);
                            }


                            // The window keeps its full size and open flags for 300 ms while the
                            // pager animates down. It then shrinks to the handle and gets
                            // flagNormal again.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    adapter.mPanelViewOne.setFullExpand(false);
                                    localLayoutParams.flags = flagNormal;
                                    if (statusBarParentView != null) {
                                        manager.updateViewLayout(statusBarParentView, localLayoutParams);
                                    }

                                    setNotificationListVisibility(false);
                                }
                            }, 300);
                        }
                    }
                }
            }
        });


    }

    /**
     * Enabling restores the handle height for the platform version. Disabling shrinks it to one
     * scaled unit and sets statusBarHeight to 0. The width is left as it is, and the window is
     * updated immediately.
     */
    private void enableControls(boolean enable) {
        if (enable) {
            statusBarHeight = minStatusBarHeight;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                localLayoutParams.height = (int) (minHeight_12 * getResources().getDisplayMetrics().scaledDensity);

            } else {
                localLayoutParams.height = (int) (statusBarHeight * getResources().getDisplayMetrics().scaledDensity);

            }
        } else {
            statusBarHeight = 0;
            localLayoutParams.height = (int) (1 * getResources().getDisplayMetrics().scaledDensity);
        }
        manager.updateViewLayout(statusBarParentView, localLayoutParams);
    }

    /**
     * Rotations 0 and 180 count as portrait and rotations 90 and 270 as landscape.
     */
    private boolean isPortrait() {
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getRotation();

        return rotation == Surface.ROTATION_0 || Surface.ROTATION_180 == rotation;
    }

    private int getYPos() {
        return 0;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateFontSize(newConfig);
    }

    /**
     * Caps the font scale at 1.3 and recomputes scaledDensity from it: a scale of 1.5 on a
     * density-3 screen becomes 1.3 with scaledDensity 3.9. Scales at or below the cap change
     * nothing. Every size here is derived from scaledDensity, so the cap also limits the handle
     * size.
     */
    public final void updateFontSize(Configuration newConfig) {
        float s = newConfig.fontScale;
        if (s > 1.3f) {
            s = 1.3f;
            newConfig.fontScale = s;
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            metrics.scaledDensity = newConfig.fontScale * metrics.density;
            getResources().updateConfiguration(newConfig, metrics);
        }
    }

    /**
     * Cleans up the first two pages, removes the overlay, and unregisters the preference listener
     * and the receiver. Each step is guarded, so a partial onServiceConnected does not make this
     * throw.
     */
    @Override
    public void onDestroy() {
        if (adapter != null && adapter.mPanelViewOne != null && adapter.mPanelViewTwo != null) {
            adapter.mPanelViewOne.doCleanUp();
            adapter.mPanelViewTwo.doCleanUp();
        }
        try {
            if (manager != null && statusBarParentView != null) {
                manager.removeView(statusBarParentView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (preferences != null && listener != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(listener);
        }
        if (mInfoReceiver != null && mContext != null) {
            mContext.unregisterReceiver(mInfoReceiver);
        }
        super.onDestroy();
    }

    {
        // Instance initializer: it runs at construction, before onServiceConnected registers the
        // receiver and observer. Configuration changes are handled 500 ms later on Android 12 and
        // later only, enabling the handle in portrait and disabling it in landscape. Notification
        // actions go straight to updateNotificationList.
        mInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ((intent != null) && Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())) {
                    new Handler().postDelayed(() -> {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            if (isPortrait()) {
                                enableControls(true);
                            } else {
                                enableControls(false);
                            }
                        }
                    }, 500);
                } else if (intent != null && NotificationService.ACTION_NOTIFICATION.equals(intent.getAction())) {
                    updateNotificationList(intent);
                }
            }
        };
        // handler is declared earlier in the class, and field initializers run in source order, so
        // it already exists when the observer is built. The static field is replaced each time an
        // instance is constructed.
        mContentObserver = new MContentObserver(handler);
    }

}
