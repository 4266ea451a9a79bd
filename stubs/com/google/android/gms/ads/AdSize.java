/*
 * Stand-in for Google Mobile Ads' AdSize: the smart banner spans the screen's width; its height is
 * 32, 50 or 90 dp as the screen is up to 400 dp high, up to 720 dp, or more.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }

    public int getWidthInPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public int getHeightInPixels(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float screenDp = metrics.heightPixels / metrics.density;
        int dp = screenDp <= 400 ? 32 : screenDp <= 720 ? 50 : 90;
        return Math.round(dp * metrics.density);
    }
}
