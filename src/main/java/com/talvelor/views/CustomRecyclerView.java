/*
 * A RecyclerView that adds only a public field for the overscroll end; its two-argument
 * constructor lets layouts inflate it.
 */
package com.talvelor.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/** The notification list. Its layout manager records which end the last scroll ran past. */
public class CustomRecyclerView extends RecyclerView {

    /** -1 past the bottom end, 1 past the top end, 0 before any overscroll. */
    public int overScrollDirection;

    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
