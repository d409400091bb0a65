/*
 * Stand-in for the colour-picker library's MaterialColorPickerDialog (the library is served by no
 * registry here). Written for this project from its callers: showBottomSheet shows, as a dialog
 * fragment, the title and the swatch's colours as circles with the default one ringed; a tap hands
 * the colour and its "#RRGGBB" text to the listener and closes the sheet.
 */
package com.github.dhaval2404.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.github.dhaval2404.colorpicker.model.ColorShape;
import com.github.dhaval2404.colorpicker.model.ColorSwatch;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public class MaterialColorPickerDialog extends DialogFragment {

    private Builder builder;

    public static class Builder {
        private final Context context;
        private String title;
        private ColorShape colorShape = ColorShape.CIRCLE;
        private ColorSwatch colorSwatch = ColorSwatch._500;
        private String defaultColor;
        private Function2<Integer, String, Unit> colorListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setColorShape(ColorShape colorShape) {
            this.colorShape = colorShape;
            return this;
        }

        public Builder setColorSwatch(ColorSwatch colorSwatch) {
            this.colorSwatch = colorSwatch;
            return this;
        }

        public Builder setDefaultColor(String defaultColor) {
            this.defaultColor = defaultColor;
            return this;
        }

        public Builder setColorListener(Function2<Integer, String, Unit> colorListener) {
            this.colorListener = colorListener;
            return this;
        }

        public void showBottomSheet(FragmentManager fragmentManager) {
            MaterialColorPickerDialog dialog = new MaterialColorPickerDialog();
            dialog.builder = this;
            dialog.show(fragmentManager, MaterialColorPickerDialog.class.getName());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A plain centred Dialog, so unlike the library, whose showBottomSheet shows a bottom
        // sheet, this one does not open from the bottom of the screen.
        Dialog dialog = new Dialog(requireContext());
        if (builder == null) {
            // Recreated by the system without its builder: nothing to pick for.
            dismissAllowingStateLoss();
            return dialog;
        }
        Context context = builder.context;
        int size = (int) (40 * context.getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(size / 2, size / 2, size / 2, size / 2);
        TextView title = new TextView(context);
        title.setText(builder.title);
        title.setTextSize(18);
        content.addView(title);
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(5);
        for (String hex : builder.colorSwatch.colors) {
            int color = Color.parseColor(hex);
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(builder.colorShape == ColorShape.CIRCLE ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
            shape.setColor(color);
            if (hex.equalsIgnoreCase(builder.defaultColor)) {
                shape.setStroke(size / 10, Color.BLACK);
            }
            View circle = new View(context);
            circle.setBackground(shape);
            circle.setTag(hex);
            circle.setOnClickListener(v -> {
                if (builder.colorListener != null) {
                    builder.colorListener.invoke(color, String.format("#%06X", 0xFFFFFF & color));
                }
                dismiss();
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            params.setMargins(size / 8, size / 8, size / 8, size / 8);
            grid.addView(circle, params);
        }
        content.addView(grid);
        dialog.setContentView(content);
        return dialog;
    }
}
