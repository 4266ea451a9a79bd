/*
 * Stand-in for AdColony's mediation extras builder: its settings stay until changed, and build
 * copies them.
 */
package com.jirbo.adcolony;

import android.os.Bundle;

public class AdColonyBundleBuilder {
    private static final Bundle extras = new Bundle();

    public static void setUserId(String userId) {
        extras.putString("user_id", userId);
    }

    public static void setShowPrePopup(boolean show) {
        extras.putBoolean("show_pre_popup", show);
    }

    public static void setShowPostPopup(boolean show) {
        extras.putBoolean("show_post_popup", show);
    }

    public static Bundle build() {
        return new Bundle(extras);
    }
}
