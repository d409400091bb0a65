/*
 * Adds a fixed pixel inset on all four sides of every item in a RecyclerView, read once from a
 * dimension resource.
 */
package com.talvelor.utils;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.DimenRes;
import androidx.recyclerview.widget.RecyclerView;

/** The same offset on every side of each item. */
public class ItemOffsetDecoration2 extends RecyclerView.ItemDecoration {

    private final int offset;

    public ItemOffsetDecoration2(Context context, @DimenRes int offsetId) {
        offset = context.getResources().getDimensionPixelSize(offsetId);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Insets add up, so two neighbouring items with an 8 pixel offset sit 16 pixels apart.
        outRect.set(offset, offset, offset, offset);
    }
}
