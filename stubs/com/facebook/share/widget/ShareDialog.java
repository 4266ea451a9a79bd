/*
 * Stand-in for the Facebook SDK's ShareDialog: show starts Facebook's share screen for a result,
 * which (a post id, a cancel or an error) reaches the callback through the CallbackManager.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    private static final int REQUEST_CODE = 0xface;

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<?> contentType) {
        return contentType == ShareLinkContent.class;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        callbackManager.registerCallback(REQUEST_CODE, (resultCode, data) -> {
            String error = data == null ? null : data.getStringExtra("error_message");
            if (error != null)
                callback.onError(new FacebookException(error));
            else if (resultCode == Activity.RESULT_CANCELED)
                callback.onCancel();
            else
                callback.onSuccess(new Sharer.Result(data == null ? null : data.getStringExtra("post_id")));
        });
    }

    /**
     * This stub always starts an activity for its own action, which throws if nothing handles it;
     * the real ShareDialog falls back to a web dialog without the Facebook app.
     */
    public void show(ShareLinkContent content) {
        activity.startActivityForResult(new Intent("com.facebook.share.SHARE")
                .putExtra("link", String.valueOf(content.getContentUrl())), REQUEST_CODE);
    }
}
