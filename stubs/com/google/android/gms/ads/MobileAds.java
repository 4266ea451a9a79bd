/*
 * Stand-in for Google Mobile Ads' entry point; a context's one rewarded video ad plays through and
 * rewards.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.Map;
import java.util.WeakHashMap;

public class MobileAds {
    private static final Map<Context, RewardedVideoAd> rewardedVideoAds = new WeakHashMap<>();

    public static void initialize(Context context, String appId) {
        // Only logs here; the real initialize starts the ad SDK with the app id.
        Log.i(AdUnit.TAG, "initialize " + appId);
    }

    public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        RewardedVideoAd ad = rewardedVideoAds.get(context);
        if (ad == null)
            rewardedVideoAds.put(context, ad = new Rewarded(context));
        return ad;
    }

    private static class Rewarded extends AdUnit implements RewardedVideoAd, RewardItem {
        private RewardedVideoAdListener videoListener;

        Rewarded(Context context) {
            super(context);
            setAdListener(new AdListener() {
                public void onAdLoaded() {
                    videoListener.onRewardedVideoAdLoaded();
                }

                public void onAdFailedToLoad(int errorCode) {
                    videoListener.onRewardedVideoAdFailedToLoad(errorCode);
                }

                // This stub fires every video event and the reward at once as the ad opens; the
                // real ad fires them as the user watches and rewards only a finished video.
                public void onAdOpened() {
                    videoListener.onRewardedVideoAdOpened();
                    videoListener.onRewardedVideoStarted();
                    videoListener.onRewardedVideoCompleted();
                    videoListener.onRewarded(Rewarded.this);
                }

                public void onAdClosed() {
                    videoListener.onRewardedVideoAdClosed();
                }
            });
        }

        public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
            videoListener = listener;
        }

        public void loadAd(String unitId, AdRequest request) {
            setAdUnitId(unitId);
            loadAd(request);
        }

        public void pause(Context context) {
            log("pause");
        }

        public void resume(Context context) {
            log("resume");
        }

        public void destroy(Context context) {
            log("destroy");
        }

        /** The reward that the ad unit's settings grant. */
        public String getType() {
            // Fixed here at 10 coins, whatever the ad unit's settings are.
            return "coins";
        }

        public int getAmount() {
            return 10;
        }
    }
}
