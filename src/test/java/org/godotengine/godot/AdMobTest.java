/*
 * Drives the AdMob singleton through the Godot activity and checks two things: the calls that
 * reach the script, in order, and what the shadow log records under the "Ads", "AdColony" and
 * "godot" tags. Each test launches a fresh activity and registers the script id. It then calls
 * setup, show, reload and remove methods by name. setup adds two banners, an interstitial and a
 * rewarded ad, and consumes the completion callback and the four load callbacks, so later expect
 * calls see only what the test itself caused. expect takes one call at a time from the shared
 * GodotLib.calls queue, so the order of expect lines is the order the script must receive them.
 */
package org.godotengine.godot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.godot.game.Example;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdMobTest {
    /**
     * The ids only need to be distinct, so that callbacks and log lines can be told apart by ad.
     */
    private static final String APP = "ca-app-pub-1~1", TOP = "ads/top", BOTTOM = "ads/bottom",
            INTER = "ads/inter", REWARDED = "ads/rewarded";
    /**
     * Kept so lifecycleReachesBannersAndRewarded can pause, resume and destroy the same activity
     * that set the ads up.
     */
    private ActivityController<Godot> controller;
    private Godot godot;

    @Before
    public void launch() throws Throwable {
        controller = Example.launch();
        godot = controller.get();
        // Callbacks go to this id, and expect builds its expected text from Example.SCRIPT_ID, so
        // the two must stay the same.
        godot.call("AdMob", "setCallbackId", Example.SCRIPT_ID);
    }

    /**
     * The banner flag decides placement: TOP is added with true and BOTTOM with false, and the
     * tests later find them at Gravity.TOP and Gravity.BOTTOM. The load callbacks are expected in
     * the order the ads were added.
     */
    private void setup(boolean testMode) throws Throwable {
        godot.call("AdMob", "setupStart", APP, testMode);
        godot.call("AdMob", "setupAddBanner", TOP, true);
        godot.call("AdMob", "setupAddBanner", BOTTOM, false);
        godot.call("AdMob", "setupAddInterstitial", INTER);
        godot.call("AdMob", "setupAddRewardedVideo", REWARDED);
        godot.call("AdMob", "setupFinish");
        expect("_callback_setup_complete");
        for (String id : new String[] {TOP, BOTTOM, INTER, REWARDED})
            expect("_callback_ad_loaded", id);
    }

    private static void expect(String method, Object... args) throws InterruptedException {
        // Compares text, not fields. expect("_callback_ad_loaded", TOP) expects
        // "1._callback_ad_loaded[ads/top]", the form Call.toString must give for this to pass. A
        // null from next() becomes "null", which fails the assertion instead of throwing.
        assertEquals(Example.SCRIPT_ID + "." + method + Arrays.deepToString(args), String.valueOf(Example.next()));
    }

    /**
     * Keeps log order, so tests can count messages or compare them as a list.
     */
    private static List<String> logs(String tag, String prefix) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            if (item.msg.startsWith(prefix))
                found.add(item.msg);
        return found;
    }

    private String device() throws Exception {
        String androidId = Settings.Secure.getString(godot.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The device id that the load lines are checked for: the MD5 of ANDROID_ID in upper-case
        // hex. BigInteger(1, ...) reads the digest as positive, and %032X pads it back to 32
        // digits when the digest starts with zero bytes.
        return String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(androidId.getBytes())));
    }

    private int gravity(int child) {
        // Banners are children of godot.layout in the order they were added, so the index picks
        // the banner.
        return ((FrameLayout.LayoutParams) godot.layout.getChildAt(child).getLayoutParams()).gravity;
    }

    @Test
    public void setupLoadsEveryAdWithMediation() throws Throwable {
        // Given before setupStart. The id "player7" and the two flags reappear in every load as
        // user_id, show_pre_popup=true and show_post_popup=false.
        godot.call("AdMob", "setupAdColonyMediation", "colony-app", new String[] {"z1", "z2"}, "player7", true, false);
        setup(true);
        assertEquals(Arrays.asList("initialize " + APP), logs("Ads", "initialize"));
        assertEquals(Arrays.asList("configure colony-app [z1, z2]"), logs("AdColony", "configure"));
        List<String> loads = logs("Ads", "load ");
        // One load per ad unit: two banners, the interstitial and the rewarded ad.
        assertEquals(4, loads.size());
        for (String load : loads)
            assertTrue(load, load.contains(device()) && load.contains("AdColonyAdapter=Bundle[{")
                    && load.contains("user_id=player7") && load.contains("show_pre_popup=true")
                    && load.contains("show_post_popup=false"));
        assertEquals(2, godot.layout.getChildCount());
        assertEquals(Gravity.TOP, gravity(0));
        assertEquals(Gravity.BOTTOM, gravity(1));

        // A second setupFinish only logs "AdMob already init"; the SDK is still initialized just
        // once.
        godot.call("AdMob", "setupFinish");
        assertEquals(1, logs("godot", "AdMob already init").size());
        assertEquals(1, logs("Ads", "initialize").size());
    }

    @Test
    public void showInterstitialAndRewardedThenReload() throws Throwable {
        setup(true);
        // After closing, each ad loads again by itself. The rewarded ad also reports started and
        // then the reward, type "coins" and amount 10, before it closes.
        godot.call("AdMob", "showInterstitial", INTER);
        expect("_callback_ad_opened", INTER);
        expect("_callback_ad_closed", INTER);
        expect("_callback_ad_loaded", INTER);
        godot.call("AdMob", "showRewardedVideo", REWARDED);
        expect("_callback_ad_opened", REWARDED);
        expect("_callback_ad_started", REWARDED);
        expect("_callback_on_rewarded", REWARDED, "coins", 10);
        expect("_callback_ad_closed", REWARDED);
        expect("_callback_ad_loaded", REWARDED);
    }

    @Test
    public void showingAnAdNotLoadedOrUnknown() throws Throwable {
        setup(true);
        for (String method : new String[] {"showInterstitial", "showRewardedVideo"}) {
            // Both show methods reject unknown ids and banner ids alike; each call logs once,
            // hence two lines per id.
            godot.call("AdMob", method, "unknown");
            godot.call("AdMob", method, TOP);
        }
        assertEquals(2, logs("godot", "AdMob: Can't found adId:unknown").size());
        assertEquals(2, logs("godot", "AdMob: Can't found adId:" + TOP).size());
        godot.call("AdMob", "showInterstitial", INTER);
        godot.call("AdMob", "showInterstitial", INTER);
        godot.call("AdMob", "showRewardedVideo", REWARDED);
        godot.call("AdMob", "showRewardedVideo", REWARDED);
        // The expected order puts both _callback_cant_show before the interstitial's
        // _callback_ad_opened, so the second show of each ad is refused while the first is still
        // pending.
        expect("_callback_cant_show", INTER);
        expect("_callback_cant_show", REWARDED);
        expect("_callback_ad_opened", INTER);
    }

    @Test
    public void reloadAndRemoveBanner() throws Throwable {
        setup(true);
        // Works for a banner and a rewarded ad alike, each answering with a new
        // _callback_ad_loaded.
        godot.call("AdMob", "adReload", BOTTOM);
        godot.call("AdMob", "adReload", REWARDED);
        expect("_callback_ad_loaded", BOTTOM);
        expect("_callback_ad_loaded", REWARDED);

        // Removing TOP takes its view out of the layout, so BOTTOM becomes child 0. After that,
        // adReload and removeBanner both treat TOP as unknown and each log once.
        godot.call("AdMob", "removeBanner", TOP);
        assertEquals(1, godot.layout.getChildCount());
        assertEquals(Gravity.BOTTOM, gravity(0));
        godot.call("AdMob", "adReload", TOP);
        godot.call("AdMob", "removeBanner", TOP);
        assertEquals(2, logs("godot", "AdMob: Can't found adId:" + TOP).size());
        // Six loads: the four from setup plus the reloads of BOTTOM and REWARDED; the reload of
        // the removed TOP adds none.
        assertEquals(6, logs("Ads", "load ").size());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void smartBannerSize() throws Throwable {
        assertEquals(1080, godot.call("AdMob", "getAdWidth"));
        assertEquals(150, godot.call("AdMob", "getAdHeight"));
    }

    @Test
    public void offlineLoadFails() throws Throwable {
        // With no active network the interstitial fails with error code 2. With testMode false,
        // its load line must not carry the device id.
        shadowOf(godot.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        godot.call("AdMob", "setupStart", APP, false);
        godot.call("AdMob", "setupAddInterstitial", INTER);
        godot.call("AdMob", "setupFinish");
        expect("_callback_setup_complete");
        expect("_callback_ad_fail_to_load", INTER, 2);
        assertFalse(logs("Ads", "load ").get(0).contains(device()));
    }

    @Test
    public void lifecycleReachesBannersAndRewarded() throws Throwable {
        setup(true);
        // Each lifecycle step reaches both banners and the rewarded ad, in setup order. The
        // interstitial logs none of them, since the expected lists hold exactly three entries.
        controller.pause().resume().destroy();
        for (String event : new String[] {"pause ", "resume ", "destroy "})
            assertEquals(Arrays.asList(event + TOP, event + BOTTOM, event + REWARDED), logs("Ads", event));
    }
}
