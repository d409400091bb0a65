/*
 * Robolectric tests for the customisation screen. Each test opens the activity against preferences
 * written beforehand through Constants and PrefManager, works its views with clicks, then checks
 * both the stored values and what the views show. Robolectric gives each test fresh preferences,
 * so a test that writes nothing starts from the defaults. Colour cards are driven through the
 * colour picker sheet by tag lookups, with the main looper idled so fragments and listeners run.
 */
package com.talvelor.activites;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;

import com.github.dhaval2404.colorpicker.MaterialColorPickerDialog;
import com.talvelor.R;
import com.talvelor.background.PrefManager;
import com.talvelor.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CustomizeControlActivityTest {

    /**
     * The swatch colour that pickRed clicks; its hex string is also the swatch view's tag.
     */
    private static final int RED = Color.parseColor("#F44336");

    /**
     * setupActivity runs create, start and resume, so the views already show the stored settings.
     */
    private CustomizeControlActivity open() {
        return Robolectric.setupActivity(CustomizeControlActivity.class);
    }

    /**
     * Colour previews are expected to carry an SRC_ATOP filter of the colour;
     * PorterDuffColorFilter equality compares both colour and mode.
     */
    private static void assertTint(Activity activity, int id, int color) {
        assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP), ((ImageView) activity.findViewById(id)).getColorFilter());
    }

    private static boolean checked(Activity activity, int id) {
        return ((ToggleButton) activity.findViewById(id)).isChecked();
    }

    private static String margin(Activity activity) {
        return ((TextView) activity.findViewById(R.id.y_pos_text)).getText().toString();
    }

    @Test
    public void opensWithStoredSettings() {
        // Everything is written before the activity opens so it reads these values while it is
        // created; each value differs from the defaults checked in the reset test.
        android.content.Context context = RuntimeEnvironment.getApplication();
        Constants.setUseMaterialColor(context, true);
        Constants.setShowOnLock(context, false);
        Constants.SetShowInFullScreen(context, false);
        Constants.setTopMargin(context, 12);
        PrefManager prefManager = new PrefManager(context);
        prefManager.setKeyDefaultColor(Color.RED);
        prefManager.setDataDefaultColor(Color.GREEN);
        prefManager.setTorchDefaultColor(Color.YELLOW);
        prefManager.setWifiDefaultColor(Color.BLUE);

        CustomizeControlActivity activity = open();

        assertTrue(checked(activity, R.id.toggle_use_material_color));
        assertFalse(checked(activity, R.id.toggle_show_on_lock));
        assertFalse(checked(activity, R.id.toggle_hide_in_full_screen));
        assertEquals("12", margin(activity));
        assertTint(activity, R.id.iv_tile_color, Color.RED);
        assertTint(activity, R.id.data_iv_tile_color, Color.GREEN);
        assertTint(activity, R.id.torch_iv_tile_color, Color.YELLOW);
        assertTint(activity, R.id.wifi_iv_tile_color, Color.BLUE);
    }

    @Test
    public void togglesWriteTheirPreferences() {
        // No preferences are written, so each click flips a default; the asserts show those
        // defaults were material colour off, show on lock on and show in full screen on.
        CustomizeControlActivity activity = open();
        activity.findViewById(R.id.toggle_use_material_color).performClick();
        activity.findViewById(R.id.toggle_show_on_lock).performClick();
        activity.findViewById(R.id.toggle_hide_in_full_screen).performClick();

        assertTrue(Constants.isUseMaterialColor(activity));
        assertTrue(checked(activity, R.id.toggle_use_material_color));
        assertFalse(Constants.getShowOnLock(activity));
        assertFalse(Constants.getShowInFullScreen(activity));
    }

    @Test
    public void topMarginStaysWithinItsBounds() {
        // Two clicks up from 49 reach only 50 and two clicks down from 5 reach only 4, so the
        // buttons stop at 50 and 4 and the label shows the clamped value.
        Constants.setTopMargin(RuntimeEnvironment.getApplication(), 49);
        CustomizeControlActivity activity = open();
        activity.findViewById(R.id.y_plus_btn).performClick();
        activity.findViewById(R.id.y_plus_btn).performClick();
        assertEquals(50, Constants.getTopMargin(activity));
        assertEquals("50", margin(activity));

        // Written before a new activity opens, so that activity reads 5 when it is created.
        Constants.setTopMargin(activity, 5);
        activity = open();
        activity.findViewById(R.id.y_minus_btn).performClick();
        activity.findViewById(R.id.y_minus_btn).performClick();
        assertEquals(4, Constants.getTopMargin(activity));
        assertEquals("4", margin(activity));
    }

    /** Opens the colour sheet of a card and picks red in it. */
    private static void pickRed(CustomizeControlActivity activity, int cardId) {
        activity.findViewById(cardId).performClick();
        // Runs posted work so the picker fragment is added before it is looked up by its
        // class-name tag.
        shadowOf(getMainLooper()).idle();
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(MaterialColorPickerDialog.class.getName());
        sheet.requireDialog().getWindow().getDecorView().findViewWithTag("#F44336").performClick();
        // Lets the picked colour reach the activity before the caller checks it.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void eachColourCardStoresThePickedColour() {
        CustomizeControlActivity activity = open();
        PrefManager prefManager = new PrefManager(activity);

        pickRed(activity, R.id.data_cv_tile_color);
        pickRed(activity, R.id.torch_cv_tile_color);
        pickRed(activity, R.id.wifi_cv_tile_color);
        assertEquals(RED, prefManager.getDataDefaultColor());
        assertEquals(RED, prefManager.getTorchDefaultColor());
        assertEquals(RED, prefManager.getWifiDefaultColor());
        assertTint(activity, R.id.data_iv_tile_color, RED);
        assertTint(activity, R.id.torch_iv_tile_color, RED);
        assertTint(activity, R.id.wifi_iv_tile_color, RED);

        // Only the main tile colour asks for a rating, until the user has rated.
        Dialog before = ShadowDialog.getLatestDialog();
        pickRed(activity, R.id.cv_tile_color);
        assertEquals(RED, prefManager.getDefaultColor());
        assertTint(activity, R.id.iv_tile_color, RED);
        Dialog rating = ShadowDialog.getLatestDialog();
        // A different, showing dialog proves the main card raised its own prompt after the three
        // side cards.
        assertNotSame(before, rating);
        assertTrue(rating.isShowing());

        ((androidx.appcompat.app.AlertDialog) rating).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(Constants.getRatingDailoge(activity));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.jalan.control.center.oneplus", store.getDataString());

        // After rating, a second pick of the main colour leaves no rating AlertDialog as the
        // latest dialog.
        pickRed(activity, R.id.cv_tile_color);
        assertFalse(ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
    }

    @Test
    public void resetAllWritesAndShowsTheDefaults() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Margin, show-on-lock and data colour get non-default values and the material toggle is
        // switched on, so reset has something to undo in both storage and views.
        Constants.setShowOnLock(context, false);
        Constants.setTopMargin(context, 10);
        new PrefManager(context).setDataDefaultColor(Color.RED);
        CustomizeControlActivity activity = open();
        activity.findViewById(R.id.toggle_use_material_color).performClick();

        activity.findViewById(R.id.rl_resetAll).performClick();

        PrefManager prefManager = new PrefManager(activity);
        // Reset writes these literal colours and restores show on lock, full screen and a margin
        // of 30, updating the toggles, preview tint and label as well.
        assertEquals(Color.parseColor("#272727"), prefManager.getDefaultColor());
        assertEquals(Color.parseColor("#04CB69"), prefManager.getDataDefaultColor());
        assertEquals(Color.parseColor("#FF9A1E"), prefManager.getTorchDefaultColor());
        assertEquals(Color.parseColor("#1690fe"), prefManager.getWifiDefaultColor());
        assertTint(activity, R.id.data_iv_tile_color, Color.parseColor("#04CB69"));
        assertFalse(Constants.isUseMaterialColor(activity));
        assertTrue(Constants.getShowOnLock(activity));
        assertTrue(Constants.getShowInFullScreen(activity));
        assertTrue(checked(activity, R.id.toggle_show_on_lock));
        assertEquals(30, Constants.getTopMargin(activity));
        assertEquals("30", margin(activity));
    }

    @Test
    public void backAndUpReturnResult11() {
        CustomizeControlActivity activity = open();
        activity.onBackPressed();
        assertEquals(11, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        activity = open();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(11, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
