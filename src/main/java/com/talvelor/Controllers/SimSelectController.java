/*
 * Produces the label for the panel's network name from the phone's subscriptions. It is guarded by
 * the READ_PHONE_STATE runtime permission that StartActivity requests. The controller keeps the
 * context for the permission check and the subscription manager it was given. getActiveSim is the
 * single entry point and caches nothing, so each call queries afresh.
 */
package com.talvelor.Controllers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.List;

/** Names the SIM that carries mobile data, for the panel's network label. */
public class SimSelectController {

    private final Context context;
    private final SubscriptionManager subscriptionManager;

    public SimSelectController(Context context, SubscriptionManager subscriptionManager) {
        this.context = context;
        this.subscriptionManager = subscriptionManager;
    }

    /**
     * The default data subscription's display name, else the first active SIM's. "No Permission"
     * without READ_PHONE_STATE and "Sim 1" when no SIM is active.
     */
    public CharSequence getActiveSim() {
        // Checked on every call because the user can revoke the permission at any time after
        // granting it.
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "No Permission";
        }
        // When there is no default data SIM, or it is not active, info is null and the fallback
        // below takes over.
        SubscriptionInfo info = subscriptionManager.getActiveSubscriptionInfo(SubscriptionManager.getDefaultDataSubscriptionId());
        if (info == null) {
            List<SubscriptionInfo> active = subscriptionManager.getActiveSubscriptionInfoList();
            if (active != null && !active.isEmpty()) {
                // With two active SIMs and no data default, the one listed first wins.
                info = active.get(0);
            }
        }
        return info == null ? "Sim 1" : info.getDisplayName();
    }
}
