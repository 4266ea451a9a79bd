/*
 * Stand-in for the AdColony SDK's entry point: configure starts it with the app id and its zones.
 */
package com.adcolony.sdk;

import android.app.Activity;
import android.util.Log;

import java.util.Arrays;

/**
 * Only logs and always returns true, unlike AdColony, which starts its SDK and can fail.
 */
public class AdColony {
    public static boolean configure(Activity activity, String appId, String... zoneIds) {
        Log.i("AdColony", "configure " + appId + " " + Arrays.toString(zoneIds));
        return true;
    }
}
