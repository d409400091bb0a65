/*
 * Provides a settings screen where the user tints four tile previews (main, torch, data, wifi),
 * sets three on/off options and moves a top margin value up or down. onCreate first loads each
 * stored value from Constants or PrefManager into its view, then attaches listeners that write
 * every change straight back to storage, so there is no separate save step. The four colour cards
 * share onClick, which opens a bottom-sheet colour picker; its callback tints the preview and
 * stores the chosen colour. The reset row writes fixed defaults to storage and to the views, and
 * both ways of leaving set result code 11.
 */
package com.talvelor.activites;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.github.dhaval2404.colorpicker.MaterialColorPickerDialog;
import com.github.dhaval2404.colorpicker.model.ColorShape;
import com.github.dhaval2404.colorpicker.model.ColorSwatch;
import com.talvelor.PrferenceActivities.SettingsPreference;
import com.talvelor.R;
import com.talvelor.background.PrefManager;
import com.talvelor.utils.Constants;
import com.talvelor.utils.RatingDialog;
import com.skydoves.colorpickerview.ColorEnvelope;
import com.skydoves.colorpickerview.ColorPickerDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public class CustomizeControlActivity extends AppCompatActivity implements View.OnClickListener {

    ColorPickerDialog.Builder builder;
    /**
     * Holds this activity, set in onCreate; the lambdas and anonymous callbacks use it, and the
     * rating dialog casts it back to CustomizeControlActivity, which only works because it is the
     * activity itself.
     */
    Context context;


    /**
     * The toggles are fields rather than locals so that the reset handler can change their checked
     * state after onCreate has returned.
     */
    ToggleButton toggle_use_material_color;
    ToggleButton toggle_show_on_lock;
    ToggleButton toggle_hide_in_full_screen;
    /**
     * Loaded once in onCreate and applied to every label, so all headings share the same
     * medium-weight font.
     */
    Typeface typefaceBold;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.customize_control);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.app_txt_colr));
        // getSupportActionBar is non-null here only because setSupportActionBar ran just before.
        getSupportActionBar().setTitle("Customize");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        context = this;
        // Kept as a local; the anonymous reset listener captures it, so it must stay effectively
        // final.
        PrefManager prefManager = new PrefManager(context);


        toggle_use_material_color = findViewById(R.id.toggle_use_material_color);
        // Whatever setUseMaterialColor returns becomes the checked state. Calling setChecked
        // inside the listener fires the listener again only if that returned value differs from b.
        toggle_use_material_color.setOnCheckedChangeListener((compoundButton, b) -> toggle_use_material_color.setChecked(Constants.setUseMaterialColor(context, b)));

        // The listener is already attached, so this setChecked runs it whenever the state actually
        // changes. The stored value then passes back through setUseMaterialColor. The other two
        // toggles set their state before attaching a listener, which avoids that write-back.
        if (Constants.isUseMaterialColor(context)) {
            toggle_use_material_color.setChecked(true);
        } else {
            toggle_use_material_color.setChecked(false);
        }

        toggle_show_on_lock = findViewById(R.id.toggle_show_on_lock);
        toggle_show_on_lock.setChecked(Constants.getShowOnLock(context));
        toggle_show_on_lock.setOnCheckedChangeListener((compoundButton, b) -> Constants.setShowOnLock(context, b));


        toggle_hide_in_full_screen = findViewById(R.id.toggle_hide_in_full_screen);
        toggle_hide_in_full_screen.setChecked(Constants.getShowInFullScreen(context));
        // The toggle shows and stores the ShowInFullScreen value exactly as the Constants
        // accessors name it.
        toggle_hide_in_full_screen.setOnCheckedChangeListener((compoundButton, b) -> Constants.SetShowInFullScreen(context, b));


        typefaceBold = Typeface.createFromAsset(context.getAssets(), "roboto_medium.ttf");

        TextView tv_tile_color = findViewById(R.id.tv_tile_color);
        tv_tile_color.setTypeface(typefaceBold);
        TextView torch_tv_tile_color = findViewById(R.id.torch_tv_tile_color);
        torch_tv_tile_color.setTypeface(typefaceBold);
        TextView tv_changeDataTileColor = findViewById(R.id.tv_changeDataTileColor);
        tv_changeDataTileColor.setTypeface(typefaceBold);
        TextView wifi_tv_tile_color = findViewById(R.id.wifi_tv_tile_color);
        wifi_tv_tile_color.setTypeface(typefaceBold);



        TextView material_color_tv = findViewById(R.id.tv_use_material_color);
        material_color_tv.setTypeface(typefaceBold);

        TextView show_on_lock_tv = findViewById(R.id.tv_show_on_lock);
        show_on_lock_tv.setTypeface(typefaceBold);

        TextView hide_in_full_screen_tv = findViewById(R.id.tv_hide_in_full_screen);
        hide_in_full_screen_tv.setTypeface(typefaceBold);


        TextView y_pos_text_tv = findViewById(R.id.top_margin_tv);
        y_pos_text_tv.setTypeface(typefaceBold);

        TextView tv_resetAll = findViewById(R.id.tv_resetAll);
        tv_resetAll.setTypeface(typefaceBold);



        // to set default value on text view
        TextView y_pos_text = findViewById(R.id.y_pos_text);
        // The TextView doubles as the working value: both step buttons parse their current number
        // from this text rather than from storage.
        String top_margin_txt = "" + Constants.getTopMargin(context);
        y_pos_text.setText(top_margin_txt);



        View y_plus_btn = findViewById(R.id.y_plus_btn);
        y_plus_btn.setOnClickListener(view -> {
            String top_margin_txt_ = ((TextView) findViewById(R.id.y_pos_text)).getText().toString();
            // parseInt would throw on non-numeric text; the text here is only ever set from ints
            // in this class.
            int y_txt = Integer.parseInt(top_margin_txt_);

            // The value only increases while it is below 50, so 50 is the ceiling. For example, 49
            // becomes 50 and is saved; a later tap at 50 changes nothing.
            if (y_txt < 50) {

                y_txt++;

                TextView y_pos_text_1 = findViewById(R.id.y_pos_text);
                y_pos_text_1.setText(""+ y_txt);

                Constants.setTopMargin(context, y_txt);
            }

        });


        View y_minus_btn = findViewById(R.id.y_minus_btn);
        y_minus_btn.setOnClickListener(view -> {

            String topMarginTxt = ((TextView) findViewById(R.id.y_pos_text)).getText().toString();
            int int_top_margin = Integer.parseInt(topMarginTxt);

            // The value only decreases while it is 5 or more, so the lowest value reachable this
            // way is 4. For example, 5 becomes 4 and is saved; a tap at 4 does nothing.
            if (int_top_margin >= 5) {

                int_top_margin--;

                TextView y_pos_text_1 = findViewById(R.id.y_pos_text);
                y_pos_text_1.setText(""+ int_top_margin);

                Constants.setTopMargin(context, int_top_margin);
            }

        });




        // All four colour cards use the activity's onClick, which tells them apart by view id.
        findViewById(R.id.cv_tile_color).setOnClickListener(this);
        findViewById(R.id.torch_cv_tile_color).setOnClickListener(this);
        findViewById(R.id.data_cv_tile_color).setOnClickListener(this);
        findViewById(R.id.wifi_cv_tile_color).setOnClickListener(this);


        ((ImageView) findViewById(R.id.iv_tile_color)).setColorFilter(prefManager.getDefaultColor());
        ((ImageView) findViewById(R.id.torch_iv_tile_color)).setColorFilter(prefManager.getTorchDefaultColor());
        ((ImageView) findViewById(R.id.wifi_iv_tile_color)).setColorFilter(prefManager.getWifiDefaultColor());
        ((ImageView) findViewById(R.id.data_iv_tile_color)).setColorFilter(prefManager.getDataDefaultColor());


        RelativeLayout rl_resetAll =  findViewById(R.id.rl_resetAll);
        // Each default goes both to PrefManager or Constants and to the matching view, so the
        // screen matches storage without having to reload.
        rl_resetAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Tile color reset

                prefManager.setKeyDefaultColor(Color.parseColor("#272727"));
                ((ImageView) findViewById(R.id.iv_tile_color)).setColorFilter(Color.parseColor("#272727"));


                // Torch color reset

                prefManager.setTorchDefaultColor(Color.parseColor("#FF9A1E"));
                ((ImageView) findViewById(R.id.torch_iv_tile_color)).setColorFilter(Color.parseColor("#FF9A1E"));


                // Wifi color reset

                prefManager.setWifiDefaultColor(Color.parseColor("#1690fe"));
                ((ImageView) findViewById(R.id.wifi_iv_tile_color)).setColorFilter(Color.parseColor("#1690fe"));


                // Data color reset

                prefManager.setDataDefaultColor(Color.parseColor("#04CB69"));
                ((ImageView) findViewById(R.id.data_iv_tile_color)).setColorFilter(Color.parseColor("#04CB69"));


                // use material color reset
                toggle_use_material_color.setChecked(false);
                // The explicit write is still needed: if the toggle was already unchecked,
                // setChecked(false) does not fire the listener and nothing would be stored.
                Constants.setUseMaterialColor(context, false);


                // show on lock screen reset
                toggle_show_on_lock.setChecked(true);
                // As above, the listener saves the value only when the state flips; this call
                // stores true even when the toggle was already on.
                Constants.setShowOnLock(context, true);


                // show in full screen mode reset
                toggle_hide_in_full_screen.setChecked(true);
                // The same applies here: the direct write covers the case where the checked state
                // does not change.
                Constants.SetShowInFullScreen(context, true);


                // Y position of the tiles reset
                Constants.setTopMargin(context, 30);
                // The text is read back from storage after writing 30, so the plus and minus
                // buttons continue from the stored value.
                TextView y_pos_text = findViewById(R.id.y_pos_text);
                String top_margin_txt = "" + Constants.getTopMargin(context);
                y_pos_text.setText(top_margin_txt);



                Toast.makeText(context, "Reset all to default", Toast.LENGTH_LONG).show();
            }
        });
    }


    @Override
    public void onClick(View view) {
        // The intent is built on every click, but only the default branch uses it, to open
        // SettingsPreference.
        Intent intent = new Intent(context, SettingsPreference.class);
        switch (view.getId()) {
            case R.id.cv_tile_color:
                // Opens a bottom-sheet picker with circular swatches from the 500 shade palette.
                // The colour listener receives the chosen colour as an int and as a hex string.
                new MaterialColorPickerDialog
                        .Builder(context)
                        .setTitle("Pick tiles color")
                        .setColorShape(ColorShape.CIRCLE)
                        .setColorSwatch(ColorSwatch._500)
                        .setDefaultColor("#1690fe")
                        .setColorListener(new Function2<Integer, String, Unit>() {

                            @Override
                            public Unit invoke(Integer color, String colorHex) {

                                ((ImageView) findViewById(R.id.iv_tile_color)).setColorFilter(color);

                                // A fresh PrefManager is created for the write; the preview is
                                // tinted first so the screen updates even before storage does.
                                new PrefManager(context).setKeyDefaultColor(color);

                                // Only the main tile colour can trigger the rating dialog, and
                                // only when getRatingDailoge returns true.
                                if (Constants.getRatingDailoge(context)) {
                                    new RatingDialog((CustomizeControlActivity)context).showDialog();
                                }
                                // The Function2 signature requires a Unit return, and this
                                // callback returns null for it.
                                return null;
                            }

                        })
                        .showBottomSheet(getSupportFragmentManager());


                break;


            // This works the same way as the main tile case but stores the colour as the data
            // colour and shows no rating dialog.
            case R.id.data_cv_tile_color:
                new MaterialColorPickerDialog
                        .Builder(context)
                        .setTitle("Pick Data tile color")
                        .setColorShape(ColorShape.CIRCLE)
                        .setColorSwatch(ColorSwatch._500)
                        .setDefaultColor("#1690fe")
                        .setColorListener(new Function2<Integer, String, Unit>() {

                            @Override
                            public Unit invoke(Integer color, String colorHex) {

                                ((ImageView) findViewById(R.id.data_iv_tile_color)).setColorFilter(color);

                                new PrefManager(context).setDataDefaultColor(color);

                                return null;
                            }

                        })
                        .showBottomSheet(getSupportFragmentManager());


                break;


            // This case stores the chosen colour as the torch colour; the preview and storage are
            // updated together.
            case R.id.torch_cv_tile_color:

                new MaterialColorPickerDialog
                        .Builder(context)
                        .setTitle("Pick torch tile color")
                        .setColorShape(ColorShape.CIRCLE)
                        .setColorSwatch(ColorSwatch._500)
                        .setDefaultColor("#1690fe")
                        .setColorListener(new Function2<Integer, String, Unit>() {

                            @Override
                            public Unit invoke(Integer color, String colorHex) {

                                ((ImageView) findViewById(R.id.torch_iv_tile_color)).setColorFilter(color);

                                new PrefManager(context).setTorchDefaultColor(color);

                                return null;
                            }

                        })
                        .showBottomSheet(getSupportFragmentManager());


                break;

            // This case stores the chosen colour as the wifi colour in the same way as the other
            // tile cases.
            case R.id.wifi_cv_tile_color:
                new MaterialColorPickerDialog
                        .Builder(context)
                        .setTitle("Pick wifi tile color")
                        .setColorShape(ColorShape.CIRCLE)
                        .setColorSwatch(ColorSwatch._500)
                        .setDefaultColor("#1690fe")
                        .setColorListener(new Function2<Integer, String, Unit>() {

                            @Override
                            public Unit invoke(Integer color, String colorHex) {

                                ((ImageView) findViewById(R.id.wifi_iv_tile_color)).setColorFilter(color);

                                new PrefManager(context).setWifiDefaultColor(color);

                                return null;
                            }

                        })
                        .showBottomSheet(getSupportFragmentManager());


                break;


            default:
                startActivity(intent);
        }

    }

    /**
     * Takes a ColorEnvelope from the skydoves picker and tints and stores the main tile colour,
     * without the rating check.
     */
    private void setLayoutColor(ColorEnvelope envelope) {
        ((ImageView) findViewById(R.id.iv_tile_color)).setColorFilter(envelope.getColor());

        new PrefManager(context).setKeyDefaultColor(envelope.getColor());


    }

    /**
     * Does the same as setLayoutColor but also shows the rating dialog when getRatingDailoge is
     * true, matching the MaterialColorPickerDialog callback for the main tile.
     */
    private void setDefaultColor(ColorEnvelope envelope) {
        ((ImageView) findViewById(R.id.iv_tile_color)).setColorFilter(envelope.getColor());
        new PrefManager(context).setKeyDefaultColor(envelope.getColor());

        if (Constants.getRatingDailoge(context)) {
            new RatingDialog((CustomizeControlActivity)context).showDialog();
        }

    }

    /**
     * Copies the envelope colour to the wifi preview and stores it as the wifi colour.
     */
    private void setWifiColor(ColorEnvelope envelope) {
        ((ImageView) findViewById(R.id.wifi_iv_tile_color)).setColorFilter(envelope.getColor());
        new PrefManager(context).setWifiDefaultColor(envelope.getColor());
    }


    /**
     * Copies the envelope colour to the torch preview and stores it as the torch colour.
     */
    private void setTorchColor(ColorEnvelope envelope) {
        ((ImageView) findViewById(R.id.torch_iv_tile_color)).setColorFilter(envelope.getColor());
        new PrefManager(context).setTorchDefaultColor(envelope.getColor());
    }

    /**
     * Copies the envelope colour to the data preview and stores it as the data colour.
     */
    private void setDataColor(ColorEnvelope envelope) {
        ((ImageView) findViewById(R.id.data_iv_tile_color)).setColorFilter(envelope.getColor());
        new PrefManager(context).setDataDefaultColor(envelope.getColor());
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Sets the result before leaving so the caller receives code 11 whether the user taps the
        // toolbar arrow or the back key. onBackPressed sets it again, which is harmless.
        setResult(11);
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // setResult must run before super.onBackPressed finishes the activity, or the caller would
        // not receive 11.
        setResult(11);
        super.onBackPressed();
    }
}
