/*
 * Exposes Facebook link sharing to GDScript as the "Facebook" singleton. The constructor creates
 * the CallbackManager on the UI thread. Each shareLink call builds a new ShareDialog on that
 * thread and registers success, cancel and error handlers that defer a call to the stored script
 * instance id. It then shows the link if a link share can be shown. The dialog's outcome comes
 * back through onMainActivityResult, which hands the activity result to the CallbackManager.
 */
package org.godotengine.godot;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import org.godotengine.godot.utils.GDScriptBindingUtils;

/**
 * Facebook link sharing singleton; results are reported to the GDScript callback instance.
 */
public class GodotFacebook extends Godot.SingletonBase {
    private Godot mGodotActivity = null;
    private CallbackManager callbackManager;
    private ShareDialog shareDialog;
    private static final Object[] EMPTY_PARAMS = new Object[0];
    /**
     * Read when a result arrives, not when shareLink is called, so changing it during a share
     * sends that share's result to the new id.
     */
    private int mGDScriptCallback;
    public static final String TAG = "GodotFacebook";

    public GodotFacebook(Godot godotActivity) {
        // The registered names are the methods that scripts can call on this singleton.
        registerClass("Facebook",
          new String[]{
            "setCallbackId",
            "shareLink"
        });
        mGodotActivity = godotActivity;
        // Posted to the UI thread; a shareLink runnable posted later on the same thread runs after
        // it.
        mGodotActivity.runOnUiThread(new Runnable() {
            public void run() {
                callbackManager = CallbackManager.Factory.create();
            }
        });
    }

    /**
     * The activity must be a Godot instance; any other activity fails the cast.
     */
    static public Godot.SingletonBase initialize(Activity p_activity) {
        return new GodotFacebook((Godot)p_activity);
    }

    public void setCallbackId(int callbackInstanceId) {
        mGDScriptCallback = callbackInstanceId;
    }

    /**
     * param is passed back unchanged as the last argument of every callback.
     */
    public void shareLink(final String url, final Dictionary param) {
        mGodotActivity.runOnUiThread(new Runnable() {
            public void run() {
                shareDialog = new ShareDialog(mGodotActivity);
                shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                    public void onSuccess(Sharer.Result result) {
                        GodotLib.calldeferred(mGDScriptCallback, "_callback_on_success", new Object[]{
                          GDScriptBindingUtils.noNullString(result.getPostId()),
                          param
                        });
                    }

                    public void onCancel() {
                        GodotLib.calldeferred(mGDScriptCallback, "_callback_on_cancel", new Object[]{
                          param
                        });
                    }

                    public void onError(FacebookException error) {
                        Log.e("godot", "facebook onError:" + error);
                        // String.valueOf turns a null error into "null" rather than failing.
                        GodotLib.calldeferred(mGDScriptCallback, "_callback_on_error", new Object[]{
                          String.valueOf(error),
                          param
                        });
                    }
                });
                // When a link share cannot be shown, only a warning is logged, and none of the
                // three callbacks fires.
                if (ShareDialog.canShow(ShareLinkContent.class)) {
                    ShareLinkContent linkContent = new ShareLinkContent.Builder()
                      .setContentUrl(Uri.parse(url))
                      .build();
                    shareDialog.show(linkContent);
                } else {
                    Log.w("godot", "facebook !canShow");
                }
            }
        });
    }

    @Override
    protected void onMainActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is forwarded; the CallbackManager acts only on requests it registered.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
