/*
 * Bridges Godot scripts to Firebase Analytics. init fetches the analytics instance on the UI
 * thread and then signals _callback_init_complete to the given script instance. Every other method
 * reads the field that init sets, so each relies on init having run first. logEvent turns a Godot
 * dictionary into a Bundle by value type.
 */
package org.godotengine.godot;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

public class GodotGoogleAnalytics extends Godot.SingletonBase {
	private static final Object[] EMPTY_PARAMS = new Object[0];

	private FirebaseAnalytics mFirebaseAnalytics;

	private Godot mGodotActivity = null;

	public GodotGoogleAnalytics(Godot godotActivity)
	{
		registerClass("GoogleAnalytics", new String[] {
				"init",
                "setAnalyticsCollectionEnabled",
                "setMinimumSessionDuration",
                "setSessionTimeoutDuration",
                "setUserId",
                "setScreen",
                "setUserProperty",
				"logEvent"
		});

		mGodotActivity = godotActivity;
	}

    static public Godot.SingletonBase initialize(Activity p_activity)
    {
        return new GodotGoogleAnalytics((Godot)p_activity);
    }

    public void init(final int callbackInstanceId)
    {
        mGodotActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(mGodotActivity);
                GodotLib.calldeferred(callbackInstanceId, "_callback_init_complete", EMPTY_PARAMS);
            }
        });
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) { mFirebaseAnalytics.setAnalyticsCollectionEnabled(enabled); }

    public void setMinimumSessionDuration(int milliseconds) { mFirebaseAnalytics.setMinimumSessionDuration(milliseconds); }

    public void setSessionTimeoutDuration(int milliseconds) { mFirebaseAnalytics.setSessionTimeoutDuration(milliseconds); }

    public void setUserId(String id){ mFirebaseAnalytics.setUserId(id);}

    public void setScreen(final String screenName, final String screenClassOverride){

        mGodotActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String classOverride = screenClassOverride;
                // An empty override becomes null, so the SDK falls back to the activity's class
                // name for the screen class.
                if(TextUtils.isEmpty(screenClassOverride))
                    classOverride = null;

                mFirebaseAnalytics.setCurrentScreen(mGodotActivity,screenName,classOverride);
            }
        });
    }

    public void setUserProperty(String name, String value){
        mFirebaseAnalytics.setUserProperty(name,value);
    }

	/**
	 * Null values are skipped. Integer and Long become longs, Float and Double become doubles,
	 * Strings stay strings, and any other value is sent as its String.valueOf text. For example,
	 * {"level":3,"score":1.5} yields level as long 3 and score as double 1.5.
	 */
	public void logEvent(String eventName, Dictionary parameters)
	{
		Bundle bundle = new Bundle();
		for (String key : parameters.keySet())
		{
            Object value = parameters.get(key);
			if (value == null)
			    continue;

			// The exact class comparisons work because these boxed types are final, so no subclass
			// can slip past them.
			if(value.getClass() == Integer.class)
                bundle.putLong(key, (Integer)value);
            else if(value.getClass() == Long.class)
                bundle.putLong(key, (Long)value);
            else if(value.getClass() == String.class)
                bundle.putString(key, (String)value);
            else if(value.getClass() == Float.class)
                bundle.putDouble(key, (Float)value);
            else if(value.getClass() == Double.class)
                bundle.putDouble(key, (Double)value);
            else
                bundle.putString(key, String.valueOf(parameters.get(key)));
		}
        mFirebaseAnalytics.logEvent(eventName, bundle);
	}
}
