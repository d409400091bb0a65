/*
 * Pairs the label and icon shown for a tile with the component that provides it; all three are
 * fixed at construction.
 */
package com.talvelor.entity;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;

/** A quick-settings tile that an installed app offers. */
public class TileInfo {
    public final String label;
    public final Drawable icon;
    public final ComponentName component;

    public TileInfo(String label, Drawable icon, ComponentName component) {
        this.label = label;
        this.icon = icon;
        this.component = component;
    }
}
