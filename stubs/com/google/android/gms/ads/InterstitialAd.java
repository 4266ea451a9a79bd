/* Stand-in for Google Mobile Ads' InterstitialAd: a full-screen ad loaded from the ad service. */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd extends AdUnit {
    public InterstitialAd(Context context) {
        super(context);
    }
}
