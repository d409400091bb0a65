/*
 * A plain FrameLayout subclass whose two-argument constructor lets the overlay's root be inflated
 * from XML.
 */
package com.talvelor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Root of the overlay window, which the service adds to the WindowManager and later resizes by
 * its id statusbar_parent.
 */
public class StatusBarParentView extends FrameLayout {

    public StatusBarParentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
