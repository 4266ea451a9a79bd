/*
 * Exposes Google Mobile Ads to GDScript as the "AdMob" singleton. Scripts queue banner,
 * interstitial and rewarded-video ad unit configs and optional AdColony mediation settings, then
 * call setupFinish to build and load them all on the UI thread. Each config list pairs an ad unit
 * id with the ad object created for it, and adReload, showInterstitial, showRewardedVideo and
 * removeBanner find configs by id in those lists. Ad events go through GodotLib.calldeferred to
 * the script instance set by setCallbackId, with the ad unit id as first argument. Setup calls
 * must come before setupFinish, since only configs present when its UI-thread task runs get an ad
 * object.
 */
package org.godotengine.godot;

import android.app.Activity;
import android.graphics.Color;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.adcolony.sdk.AdColony;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.jirbo.adcolony.AdColonyAdapter;
import com.jirbo.adcolony.AdColonyBundleBuilder;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class GodotAdMob extends Godot.SingletonBase
{
    /**
     * Shared zero-length argument array for callbacks that carry no data, such as
     * _callback_setup_complete.
     */
    private static final Object[] EMPTY_PARAMS                          = new Object[0];
    /**
     * Banner configs in the order added; setupFinish adds their views to the layout in this order,
     * and removeBanner deletes entries from it.
     */
    private final ArrayList<BannerConfig>         mBannerConfig         = new ArrayList<BannerConfig>();
    private final ArrayList<InterstitialConfig>   mInterstitialConfig   = new ArrayList<InterstitialConfig>();
    private final ArrayList<RewardedVideoConfig>  mRewardedVideoConfig  = new ArrayList<RewardedVideoConfig>();
    /**
     * Target instance id for every calldeferred event. Listeners read this field when each event
     * fires, so calling setCallbackId after setupFinish still redirects later events.
     */
    private int                 mGDScriptCallback                       = 0;
    private Godot               mGodotActivity                          = null;
    /**
     * Set by setupFinish; it refuses a second setup and gates the pause, resume and destroy hooks.
     */
    private boolean             mIsInit                                 = false;
    private String              mAdAppId                                = "";
    /**
     * Defaults to true, so requests carry test device ids until setupStart passes false.
     */
    private boolean             mIsTestMode                             = true;
    /**
     * Null unless setupAdColonyMediation was called. When set, setupFinish configures AdColony and
     * every request carries its extras.
     */
    private AdColonyMediationSetup mAdColonyMediationSetup              = null;

    /**
     * Registers the listed names under the "AdMob" singleton; each name must match a public method
     * of this class to be callable from GDScript.
     */
    public GodotAdMob(Godot activity)
    {
        String[] methodSignatures =
        {
            "setCallbackId",
            "setupStart",
            "setupAddBanner",
            "setupAddInterstitial",
            "setupAddRewardedVideo",
            "setupAdColonyMediation",
            "setupFinish",
            "adReload",
            "showInterstitial",
            "showRewardedVideo",
            "removeBanner",
            "getAdWidth",
            "getAdHeight"
        };

        registerClass("AdMob", methodSignatures);
        mGodotActivity = activity;
    }

    /**
     * Factory that creates the singleton; the cast means the activity passed in must be a Godot
     * instance.
     */
    static public Godot.SingletonBase initialize(Activity p_activity)
    {
        return new GodotAdMob((Godot)p_activity);
    }


    /**
     * Stores the app id used by MobileAds.initialize and the test-mode flag that every later
     * buildAdRequest reads.
     */
    public void setupStart(String appId, boolean testMode)
    {
        mAdAppId = appId;
        mIsTestMode = testMode;
    }

    /**
     * top picks Gravity.TOP instead of Gravity.BOTTOM; the view itself is created only by
     * setupFinish.
     */
    public void setupAddBanner(String adId, boolean top)
    {
        mBannerConfig.add(new BannerConfig(adId, top));
    }

    public void setupAddInterstitial(String adId)
    {
        mInterstitialConfig.add(new InterstitialConfig(adId));
    }

    public void setupAddRewardedVideo(String adId)
    {
        mRewardedVideoConfig.add(new RewardedVideoConfig(adId));
    }

    /**
     * A later call replaces the earlier settings; the zone array reference is kept and handed to
     * AdColony.configure.
     */
    public void setupAdColonyMediation(String appId, String[] zonesId, String userId, boolean showPrePopup, boolean showPostPopup)
    {
        mAdColonyMediationSetup = new AdColonyMediationSetup(appId, zonesId, userId, showPrePopup, showPostPopup);
    }

    /**
     * Builds a fresh request for each load. Every request is tagged for child-directed treatment,
     * gets AdColony extras when mediation is set and, in test mode, gets two test device ids.
     */
    private AdRequest buildAdRequest()
    {
        AdRequest.Builder adBuilder = new AdRequest.Builder();

        adBuilder = adBuilder.tagForChildDirectedTreatment(true);

        if(null != mAdColonyMediationSetup)
        {
            // A null or empty user id is skipped, so the builder's user id is left as it was.
            if(!TextUtils.isEmpty(mAdColonyMediationSetup.userId))
                AdColonyBundleBuilder.setUserId(mAdColonyMediationSetup.userId);
            AdColonyBundleBuilder.setShowPrePopup(mAdColonyMediationSetup.showPrePopup);
            AdColonyBundleBuilder.setShowPostPopup(mAdColonyMediationSetup.showPostPopup);
            // Extras are rebuilt from the static builder state just set, so each request reflects
            // the current popup flags.
            adBuilder = adBuilder.addNetworkExtrasBundle(AdColonyAdapter.class, AdColonyBundleBuilder.build());
        }

        if (mIsTestMode)
        {
            adBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
            // Adds this device's own id, derived by getAdmobDeviceId, next to the fixed id above.
            adBuilder.addTestDevice( getAdmobDeviceId() );
        }

        return adBuilder.build();
    }

    /**
     * Creates a full-width smart banner pinned to the top or bottom of the Godot layout and starts
     * its first load. It then stores the view in the config so later calls can reach it.
     */
    private void initBanner(FrameLayout layout, final BannerConfig bannerCfg)
    {
        final FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        adParams.gravity = (bannerCfg.isTop) ? Gravity.TOP : Gravity.BOTTOM;
        AdView adView = new AdView(mGodotActivity);
        adView.setBackgroundColor(Color.TRANSPARENT);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(bannerCfg.adId);
        // Each callback carries the banner's ad unit id so the script can tell ads apart; the
        // failure callback adds the SDK error code as a second argument.
        adView.setAdListener(new AdListener()
        {
            @Override
            public void onAdLoaded()
            {
                GodotLib.calldeferred(mGDScriptCallback, "_callback_ad_loaded", new Object[] {bannerCfg.adId});
            }

            @Override
            public void onAdFailedToLoad(int errorCode)
            {
                GodotLib.calldeferred(mGDScriptCallback, "_callback_ad_fail_to_load", new Object[] {bannerCfg.adId, errorCode});
            }

            @Override
            public void onAdClosed()
            {
                GodotLib.calldeferred(mGDScriptCallback, "_callback_ad_closed", new Object[] {bannerCfg.adId});
            }

            @Override
            public void onAdLeftApplication()
            {
                GodotLib.calldeferred(mGDScriptCallback, "_callback_ad_left_application", new Object[] {bannerCfg.adId});
            }

            @Override
            public void onAdOpened()
            {
                GodotLib.calldeferred(mGDScriptCallback, "_callback_ad_opened", new Object[] {bannerCfg.adId});
            }
        });
        adView.loadAd(buildAdRequest());
        layout.addView(adView,adParams);
        // Stored last; until then adReload, removeBanner and the lifecycle hooks see a null view
        // for this config.
        bannerCfg.adView = adView;
    }

    /**
     * Creates the interstitial, starts its first load and stores it in the config; only
     * showInterstitial displays it.
     */
    private void initInterstitial(final InterstitialConfig interstitialCfg)
    {
        final InterstitialAd interstitialAd = new InterstitialAd(mGodotActivity);
        interstitialAd.setAdUnitId(interstitialCfg.adId);
        interstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded()
            {
                GodotLib.calldeferred(mGDScriptCallback, "_callback_ad_loaded", new Object[] {interstitialCfg.adId});
            }
            @Override
            public void onAdFailedToLoad(int errorCode)
            {
                GodotLib.calldeferred(mGDScriptCallback, "_callback_ad_fail_to_load", new Object[] {interstitialCfg.adId, errorCode});
            }
            @Override
            public void onAdClosed()
            {
                // Loads a new ad as soon as one is closed, so a later showInterstitial finds a
                // loaded ad without the script calling adReload.
                interstitialAd.loadAd(buildAdRequest());
                GodotLib.calldeferred(mGDScriptCallback, "_callback_ad_closed", new Object[] {interstitialCfg.adId});
            }
            @Override
            public void onAdLeftApplication()
            {
                GodotLib.calldeferred(mGDScriptCallback, "_callback_ad_left_application", new Object[] {interstitialCfg.adId});
            }
            @Override
            public void onAdOpened()
            {
                GodotLib.calldeferred(mGDScriptCallback, "_callback_ad_opened", new Object[] {interstitialCfg.adId});
            }
        });
        interstitialAd.loadAd(buildAdRequest());
        interstitialCfg.interstitialAd = interstitialAd;
    }

    /**
     * Gets the rewarded-video instance for the activity from MobileAds and attaches a listener
     * that reports events under this config's id. It then starts a load for that ad unit and
     * stores the instance.
     */
    private void initRewardedVideo(final RewardedVideoConfig rewardedVideoCfg)
    {
        final RewardedVideoAd rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(mGodotActivity);
        rewardedVideoAd.setRewardedVideoAdListener(
            new RewardedVideoAdListener()
            {
                @Override
                public void onRewardedVideoAdLoaded()
                {
                    GodotLib.calldeferred(mGDScriptCallback, "_callback_ad_loaded", new Object[] {rewardedVideoCfg.adId});
                }

                @Override
                public void onRewardedVideoAdOpened()
                {
                    GodotLib.calldeferred(mGDScriptCallback, "_callback_ad_opened", new Object[] {rewardedVideoCfg.adId});
                }

                @Override
                public void onRewardedVideoStarted()
                {
                    GodotLib.calldeferred(mGDScriptCallback, "_callback_ad_started", new Object[] {rewardedVideoCfg.adId});
                }

                @Override
                public void onRewardedVideoAdClosed()
                {
                    // Reloads the same ad unit on close, so the next showRewardedVideo can find a
                    // loaded ad.
                    rewardedVideoAd.loadAd(rewardedVideoCfg.adId, buildAdRequest());
                    GodotLib.calldeferred(mGDScriptCallback, "_callback_ad_closed", new Object[] {rewardedVideoCfg.adId});
                }

                @Override
                public void onRewarded(RewardItem reward)
                {
                    // Type and amount follow the ad unit id, e.g. (id, "coins", 10).
                    GodotLib.calldeferred(mGDScriptCallback, "_callback_on_rewarded", new Object[]{rewardedVideoCfg.adId, reward.getType(), reward.getAmount()});
                }

                @Override
                public void onRewardedVideoAdLeftApplication()
                {
                    GodotLib.calldeferred(mGDScriptCallback, "_callback_ad_left_application", new Object[] {rewardedVideoCfg.adId});
                }

                @Override
                public void onRewardedVideoAdFailedToLoad(int errorCode)
                {
                    GodotLib.calldeferred(mGDScriptCallback, "_callback_ad_fail_to_load", new Object[] {rewardedVideoCfg.adId, errorCode});
                }

                // Completion sends no callback; scripts get _callback_on_rewarded and
                // _callback_ad_closed instead.
                @Override
                public void onRewardedVideoCompleted()
                {
                }


            }
        );
        rewardedVideoAd.loadAd(rewardedVideoCfg.adId, buildAdRequest());
        rewardedVideoCfg.rewardedVideoAd = rewardedVideoAd;
    }

    /**
     * Builds every queued ad once; repeated calls only log a warning.
     */
    public void setupFinish()
    {
        if (mIsInit)
        {
            Log.w("godot", "AdMob already init");
            return;
        }
        // Set before the ads are built on the UI thread, so a second call made meanwhile is refused.
        mIsInit = true;

        mGodotActivity.runOnUiThread(new Runnable(){
        @Override public void run()
        {
            // MobileAds is initialized before any ad object is created, so the loads below use the
            // stored app id.
            MobileAds.initialize(mGodotActivity, mAdAppId);
            if(null != mAdColonyMediationSetup)
                AdColony.configure(mGodotActivity, mAdColonyMediationSetup.appId, mAdColonyMediationSetup.zonesIds);
            FrameLayout layout = mGodotActivity.layout;
            for(final BannerConfig bannerCfg : mBannerConfig)
                initBanner(layout, bannerCfg);
            for(final InterstitialConfig interstitialCfg : mInterstitialConfig)
                initInterstitial(interstitialCfg);
            for(final RewardedVideoConfig rewardedVideoCfg : mRewardedVideoConfig)
                initRewardedVideo(rewardedVideoCfg);
            // Posted once all loads have been started, not finished; per-ad _callback_ad_loaded
            // events may arrive afterwards.
            GodotLib.calldeferred(mGDScriptCallback, "_callback_setup_complete", EMPTY_PARAMS);
        }});
    }

    /**
     * Searches banners, then interstitials, then rewarded videos, and restarts the load of the
     * first match that has an ad object. An id registered as both banner and interstitial reloads
     * only the banner. A match whose ad object is still null, as before setupFinish, is passed
     * over and can end in the warning.
     */
    public void adReload(final String adId)
    {
        mGodotActivity.runOnUiThread(new Runnable(){
        @Override public void run()
        {
            for(final BannerConfig bannerCfg : mBannerConfig)
            {
                if(bannerCfg.adId.equals(adId))
                {
                    AdView adView = bannerCfg.adView;
                    if(null != adView)
                    {
                        adView.loadAd(buildAdRequest());
                        return;
                    }
                }
            }
            for(final InterstitialConfig interstitialCfg : mInterstitialConfig)
            {
                if(interstitialCfg.adId.equals(adId))
                {
                    InterstitialAd interstitialAd = interstitialCfg.interstitialAd;
                    if(null != interstitialAd)
                    {
                        interstitialAd.loadAd(buildAdRequest());
                        return;
                    }
                }
            }
            for(final RewardedVideoConfig rewardedVideoCfg : mRewardedVideoConfig)
            {
                if(rewardedVideoCfg.adId.equals(adId))
                {
                    RewardedVideoAd rewardedVideoAd = rewardedVideoCfg.rewardedVideoAd;
                    if(null != rewardedVideoAd)
                    {
                        rewardedVideoAd.loadAd(adId, buildAdRequest());
                        return;
                    }
                }
            }
            Log.w("godot", "AdMob: Can't found adId:" + adId );

        }});
    }

    /**
     * Detaches and destroys the view. The config is removed in every case, even when its view was
     * never created, so a later adReload or onMainDestroy no longer sees this banner.
     */
    public void removeBanner(final String adId)
    {
        mGodotActivity.runOnUiThread(new Runnable(){
            @Override public void run()
            {
                for(final BannerConfig bannerCfg : mBannerConfig)
                {
                    if(bannerCfg.adId.equals(adId))
                    {
                        if(bannerCfg.adView != null)
                        {
                            FrameLayout layout = mGodotActivity.layout;
                            layout.removeView(bannerCfg.adView);
                            layout.invalidate();
                            bannerCfg.adView.destroy();
                        }
                        // Returning right after the removal keeps the for-each loop from advancing
                        // over the changed list.
                        mBannerConfig.remove(bannerCfg);
                        return;
                    }
                }
                Log.w("godot", "AdMob: Can't found adId:" + adId );

            }});
    }

    /**
     * Only the first config with this id is used. If its ad is missing or not loaded,
     * _callback_cant_show is sent instead of showing it.
     */
    public void showInterstitial(final String adId)
    {
        mGodotActivity.runOnUiThread(new Runnable(){
        @Override public void run()
        {
            for(final InterstitialConfig interstitialCfg : mInterstitialConfig)
            {
                if(interstitialCfg.adId.equals(adId))
                {
                    InterstitialAd interstitialAd = interstitialCfg.interstitialAd;
                    if(null != interstitialAd && interstitialAd.isLoaded())
                        interstitialAd.show();
                    else
                        GodotLib.calldeferred(mGDScriptCallback, "_callback_cant_show", new Object[] {interstitialCfg.adId});
                    return;
                }
            }
            Log.w("godot", "AdMob: Can't found adId:" + adId );
        }});
    }

    /**
     * Same lookup as showInterstitial, applied to rewarded videos, with the same
     * _callback_cant_show fallback.
     */
    public void showRewardedVideo(final String adId)
    {
        mGodotActivity.runOnUiThread(new Runnable(){
        @Override public void run()
        {
            for(final RewardedVideoConfig rewardedVideoCfg : mRewardedVideoConfig)
            {
                if(rewardedVideoCfg.adId.equals(adId))
                {
                    RewardedVideoAd rewardedVideoAd = rewardedVideoCfg.rewardedVideoAd;
                    if(null != rewardedVideoAd && rewardedVideoAd.isLoaded())
                        rewardedVideoAd.show();
                    else
                        GodotLib.calldeferred(mGDScriptCallback, "_callback_cant_show", new Object[] {rewardedVideoCfg.adId});
                    return;
                }
            }
            Log.w("godot", "AdMob: Can't found adId:" + adId );
        }});
    }

    /**
     * Pixel width of a smart banner on this device's screen, computed from AdSize whether or not
     * any banner exists; getAdHeight works the same way for height.
     */
    public int getAdWidth()
    {
        return AdSize.SMART_BANNER.getWidthInPixels(mGodotActivity);
    }

    public int getAdHeight()
    {
        return AdSize.SMART_BANNER.getHeightInPixels(mGodotActivity);
    }

    /**
     * Stores the GDScript instance id that events fired from now on are sent to.
     */
    public void setCallbackId(int callbackInstanceId)
    {
        mGDScriptCallback = callbackInstanceId;
    }

    /**
     * Returns the lowercase hex MD5 of s, two digits per byte, 32 characters in all.
     */
    private String md5(String s)
    {
        String digest = "";
        try
        {
            MessageDigest md;
            md = MessageDigest.getInstance("MD5");
            md.update(s.getBytes());

            byte[] messageDigest = md.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++) {
                // Masking makes the signed byte 0..255, e.g. -1 becomes 255 and prints as ff
                // rather than ffffffff.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                // Pads single digits, e.g. byte 10 prints as a and becomes 0a, so each byte takes
                // exactly two characters.
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            digest = hexString.toString();
        }
        catch(NoSuchAlgorithmException e)
        {
        }
        // Stays empty if the MD5 algorithm is unavailable.
        return digest;
    }

    /**
     * Hashes this device's ANDROID_ID and upper-cases the result, giving the id that
     * buildAdRequest adds as a test device.
     */
    private String getAdmobDeviceId()
    {
        String android_id = Settings.Secure.getString(mGodotActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        return md5(android_id).toUpperCase();
    }

    /**
     * Pauses each created banner view and rewarded ad; configs whose ad was never built are
     * skipped, and nothing happens before setupFinish.
     */
    @Override protected void onMainPause() {
        if(mIsInit)
        {
            for(final BannerConfig bannerCfg : mBannerConfig)
            {
                if(null != bannerCfg.adView)
                    bannerCfg.adView.pause();
            }
            for(final RewardedVideoConfig rewardedVideoCfg : mRewardedVideoConfig)
            {
                if(null != rewardedVideoCfg.rewardedVideoAd)
                    rewardedVideoCfg.rewardedVideoAd.pause(mGodotActivity);
            }
        }
    };

    /**
     * Mirrors onMainPause, resuming the same objects.
     */
    @Override protected void onMainResume() {
        if(mIsInit)
        {
            for(final BannerConfig bannerCfg : mBannerConfig)
            {
                if(null != bannerCfg.adView)
                    bannerCfg.adView.resume();
            }
            for(final RewardedVideoConfig rewardedVideoCfg : mRewardedVideoConfig)
            {
                if(null != rewardedVideoCfg.rewardedVideoAd)
                    rewardedVideoCfg.rewardedVideoAd.resume(mGodotActivity);
            }
        }
    };

    /**
     * Destroys banner views and rewarded ads when the activity ends; interstitial configs are not
     * touched.
     */
    @Override protected void onMainDestroy() {
        if (mIsInit)
        {
            for(final BannerConfig bannerCfg : mBannerConfig)
            {
                if(null != bannerCfg.adView)
                    bannerCfg.adView.destroy();
            }
            for(final RewardedVideoConfig rewardedVideoCfg : mRewardedVideoConfig)
            {
                if(null != rewardedVideoCfg.rewardedVideoAd)
                    rewardedVideoCfg.rewardedVideoAd.destroy(mGodotActivity);
            }
        }
    };

    /**
     * Pairs a banner ad unit id and position with the AdView that initBanner creates; adView stays
     * null until then.
     */
    private final static class BannerConfig
    {
        String      adId    = "";
        boolean     isTop   = true;
        AdView      adView  = null;

        public BannerConfig(String adId, boolean top)
        {
            this.adId   = adId;
            this.isTop  = top;
        }
    };

    /**
     * Pairs an interstitial ad unit id with the ad that initInterstitial creates; the ad is null
     * until setupFinish runs.
     */
    private final static class InterstitialConfig
    {
        String          adId            = "";
        InterstitialAd  interstitialAd  = null;

        public InterstitialConfig(String adId)
        {
            this.adId = adId;
        }
    };

    /**
     * Pairs a rewarded ad unit id with the instance that initRewardedVideo stores; the instance is
     * null until setupFinish runs.
     */
    private final static class RewardedVideoConfig
    {
        String              adId                = "";
        RewardedVideoAd     rewardedVideoAd     = null;

        public RewardedVideoConfig(String adId)
        {
            this.adId = adId;
        }
    };

    /**
     * Fixed copy of the mediation arguments. buildAdRequest reads the user id and popup flags, and
     * setupFinish reads the app id and zone ids.
     */
    private final static class AdColonyMediationSetup
    {
        final String    appId;
        final String[]  zonesIds;
        final String    userId;
        final boolean   showPrePopup;
        final boolean   showPostPopup;

        public AdColonyMediationSetup(String appId, String[] zonesIds, String userId, boolean showPrePopup, boolean showPostPopup)
        {
            this.appId = appId;
            this.zonesIds = zonesIds;
            this.userId = userId;
            this.showPrePopup = showPrePopup;
            this.showPostPopup = showPostPopup;
        }
    };
}
