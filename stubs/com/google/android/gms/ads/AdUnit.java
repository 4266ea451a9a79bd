/*
 * One ad unit at the ad service, the part shared by the stand-ins of AdView, InterstitialAd and
 * RewardedVideoAd: a load is answered on the main thread, loaded or (offline) a network error; a
 * shown ad opens, the user closes it, and it is no longer loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

class AdUnit {
    static final String TAG = "Ads";
    private static final int ERROR_CODE_NETWORK_ERROR = 2;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Context context;
    private String unitId;
    private AdListener listener;
    private boolean loaded;

    AdUnit(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String unitId) {
        this.unitId = unitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        Log.i(TAG, "load " + unitId + " " + request);
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        final boolean online = network != null && network.isConnected();
        loaded = false;
        // Calls the listener with no null check; Google Mobile Ads lets an ad load with no
        // listener set.
        MAIN.post(() -> {
            loaded = online;
            if (online)
                listener.onAdLoaded();
            else
                listener.onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR);
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded)
            return;
        loaded = false;
        MAIN.post(() -> {
            listener.onAdOpened();
            listener.onAdClosed();
        });
    }

    void log(String event) {
        Log.i(TAG, event + " " + unitId);
    }
}
