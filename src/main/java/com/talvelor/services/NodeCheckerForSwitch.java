/*
 * Filters nodes for AccessibilityNodeUtil by screen position and label, taking the status bar
 * height from the util it was built with.
 */
package com.talvelor.services;

import android.graphics.Rect;
import android.view.accessibility.AccessibilityNodeInfo;

/** Decides whether one node of the system shade is the button of the wanted tile. */
public class NodeCheckerForSwitch {

    private final AccessibilityNodeUtil accessibilityNodeUtil;

    public NodeCheckerForSwitch(AccessibilityNodeUtil accessibilityNodeUtil) {
        this.accessibilityNodeUtil = accessibilityNodeUtil;
    }

    /**
     * The node's text or content description equals buttonName, ignoring case, and the node lies
     * below the status bar strip, so the clock and the status icons are never taken.
     */
    public boolean check(AccessibilityNodeInfo node, String buttonName) {
        Rect bounds = new Rect();
        node.getBoundsInScreen(bounds);
        // With a status bar height of 63, a node whose top is at 40 is rejected and one whose top
        // is at 63 passes.
        if (bounds.top < accessibilityNodeUtil.statusBarHeight) {
            return false;
        }
        CharSequence text = node.getText();
        CharSequence description = node.getContentDescription();
        // Either field may carry the label, so a tile whose visible text differs can still match
        // by its description.
        return (text != null && buttonName.equalsIgnoreCase(text.toString()))
                || (description != null && buttonName.equalsIgnoreCase(description.toString()));
    }
}
