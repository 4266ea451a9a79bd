/*
 * Loads Firebase Remote Config values for a Godot game. `init` applies settings and defaults on
 * the UI thread, starts a fetch, and reports success or failure to the GDScript instance, and
 * `getValue` reads the activated strings. The completion listener is tied to the activity, so
 * `onMainResume` replays it when the fetch finished without it running.
 */
package org.godotengine.godot;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

public class GodotRemoteConfig extends Godot.SingletonBase {

	private static final String TAG = "godotRemoteCfg";
	private static final Object[] EMPTY_PARAMS = new Object[0];
	private int mGDScriptCallback;
	private Godot mGodotActivity = null;

	private FirebaseRemoteConfig mFirebaseRemoteConfig;

	/**
	 * Shared with `onMainResume`, which uses the task and the flag to detect a completion that was
	 * never delivered.
	 */
	private Task<Void> task = null;
	private boolean taskCompleteCalled = false;

	private OnCompleteListener<Void> taskCallback = new OnCompleteListener<Void>() {
		@Override
		public void onComplete(@NonNull Task<Void> task) {
			Log.i(TAG, "fetch complete");
			// Set first so a later resume does not deliver the same result twice.
			taskCompleteCalled = true;
			if (task.isSuccessful()) {
				// Activation makes the fetched values visible to `getValue`.
				mFirebaseRemoteConfig.activateFetched();
				Log.i(TAG, "call gdscript");

				GodotLib.calldeferred(mGDScriptCallback, "_callback_fetch_success", EMPTY_PARAMS);
			} else {
				GodotLib.calldeferred(mGDScriptCallback, "_callback_fetch_fail", EMPTY_PARAMS);
			}
		}
	};



	public GodotRemoteConfig(Godot p_godot) {
		registerClass("RemoteConfig",
				new String[]{"init", "getValue"});
		this.mGodotActivity = p_godot;
	}

	public static Godot.SingletonBase initialize(Activity p_activity) {
		return new GodotRemoteConfig((Godot) p_activity);
	}

	/**
	 * Developer mode forces a cache time of 0, so every fetch goes to the server. Otherwise
	 * `p_cache_time` is passed to `fetch` as-is.
	 */
	public void init(int p_callback_instance_id, final boolean p_is_developer_mode, final Dictionary p_default_values, final int p_cache_time) {
		mGDScriptCallback = p_callback_instance_id;

		// Reset so a resume during a new `init` does not replay the previous fetch.
		task = null;
		taskCompleteCalled = false;

		mGodotActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
				FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
						.setDeveloperModeEnabled(p_is_developer_mode)
						.build();
				mFirebaseRemoteConfig.setConfigSettings(configSettings);
				mFirebaseRemoteConfig.setDefaults(p_default_values);
				long cache = p_cache_time;
				if (p_is_developer_mode) {
					cache = 0;
				}
				Log.i(TAG, "before task");
				task = mFirebaseRemoteConfig.fetch(cache).addOnCompleteListener(mGodotActivity, taskCallback);
			}
		});


	}

	@Override
	protected void onMainResume() {
		// A listener registered with an activity is dropped when the activity stops, so a fetch
		// that finished meanwhile is delivered here by hand.
		if (task != null && task.isComplete() && !taskCompleteCalled) {
			Log.i(TAG, "force call task complete");
			taskCallback.onComplete(task);
		}
	}

	/**
	 * Depends on `init`'s UI-thread runnable having created the Remote Config instance; returns
	 * the fetched value if activated, otherwise the default.
	 */
	public String getValue(String p_key) {
		return mFirebaseRemoteConfig.getString(p_key);
	}
}
