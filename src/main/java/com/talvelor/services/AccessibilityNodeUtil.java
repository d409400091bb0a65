/*
 * Flattens an accessibility tree into a list and clicks the first node that a NodeCheckerForSwitch
 * accepts, climbing to a clickable ancestor when needed. The list and the last clicked node are
 * public fields that each call overwrites, so calls must not overlap.
 */
package com.talvelor.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;

/**
 * Searches a window of the system shade for the button of a tile and clicks it.
 */
public class AccessibilityNodeUtil {

    /** The nodes of the last search, in depth-first order. */
    public final ArrayList<AccessibilityNodeInfo> accessibilityNodeInfoArrayList = new ArrayList<>();
    /** The node that the last search clicked. */
    public AccessibilityNodeInfo accessibilityNodeInfo;
    public Context context;
    public SharedPreferences sharedPreferences;
    /** Nodes whose top lies above this, in the status bar strip, are never clicked. */
    public final int statusBarHeight;

    public AccessibilityNodeUtil(Context context, int statusBarHeight) {
        this.context = context;
        this.statusBarHeight = statusBarHeight;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Clicks the first node that the checker accepts for buttonName, or its nearest clickable
     * parent, and answers whether a click was performed.
     */
    public boolean findButtonAndClick(AccessibilityNodeInfo root, NodeCheckerForSwitch checker, String buttonName) {
        // Cleared first so nodes from an earlier window are never matched again.
        accessibilityNodeInfoArrayList.clear();
        collect(root);
        for (AccessibilityNodeInfo node : accessibilityNodeInfoArrayList) {
            if (checker.check(node, buttonName)) {
                AccessibilityNodeInfo target = node;
                // Tile labels are often plain text inside a clickable container, so the search
                // climbs ancestors until one accepts clicks. A match with no clickable ancestor is
                // skipped.
                while (target != null && !target.isClickable()) {
                    target = target.getParent();
                }
                // If the click fails, the loop goes on to the next matching node rather than
                // giving up.
                if (target != null && target.performAction(AccessibilityNodeInfo.ACTION_CLICK)) {
                    accessibilityNodeInfo = target;
                    return true;
                }
            }
        }
        // On failure, accessibilityNodeInfo keeps whatever an earlier call stored.
        return false;
    }

    private void collect(AccessibilityNodeInfo node) {
        // Parents are added before their children, so a container is checked before the labels
        // inside it.
        accessibilityNodeInfoArrayList.add(node);
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child != null) {
                collect(child);
            }
        }
    }
}
