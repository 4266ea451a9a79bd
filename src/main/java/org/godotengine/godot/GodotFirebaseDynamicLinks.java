/*
 * Exposes a Godot singleton that reads a dynamic link from the activity's launch intent, opens an
 * app-invite flow, and builds new dynamic links. Every result goes back to the script as a
 * deferred call on the instance id stored by setCallbackId. Calls made before setCallbackId report
 * to id 0, the field's default. processDynamicLink and sendInvite post their work to the UI
 * thread. buildDynamicLink runs on the caller's thread, and only its short-link path waits for an
 * async task.
 */
package org.godotengine.godot;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.appinvite.FirebaseAppInvite;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

import org.godotengine.godot.utils.GDScriptBindingUtils;

public class GodotFirebaseDynamicLinks extends Godot.SingletonBase {
    static final String TAG = "GodotFDL";

    /**
     * Activity used to post to the UI thread, to read the launch intent, to scope task listeners,
     * and to start the invite screen and receive its result.
     */
    private Godot mGodotActivity = null;
    // godot callback
    private int mGDScriptCallback;

    /**
     * Shared zero-length argument list for the fail callbacks, which pass no data.
     */
    private static final Object[] EMPTY_PARAMS = new Object[0];

    /**
     * The registered names are the methods scripts may call on the "FirebaseDynamicLinks"
     * singleton, so each must match a public method here.
     */
    public GodotFirebaseDynamicLinks(Godot godotActivity)
    {
        // register class name and functions to bind
        registerClass("FirebaseDynamicLinks", new String[] {
            "setCallbackId",
            "processDynamicLink",
            "sendInvite",
            "buildDynamicLink"
        });

        mGodotActivity = godotActivity;
    }

    static public Godot.SingletonBase initialize(Activity p_activity)
    {
        // The cast requires the hosting activity to be a Godot instance; any other activity throws
        // ClassCastException here.
        return new GodotFirebaseDynamicLinks((Godot)p_activity);
    }

    public void setCallbackId(int instance_id)
    {
        mGDScriptCallback = instance_id;
    }

    /**
     * Only two outcomes call back: a task failure, or a pending link that carries a URI. A success
     * with no link data, or with data but no URI, reports nothing, so the script must not wait for
     * a reply in those cases.
     */
    public void processDynamicLink()
    {
        Log.i(TAG,"processDynamicLink");
        mGodotActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                FirebaseDynamicLinks.getInstance()
                        .getDynamicLink(mGodotActivity.getIntent())
                        .addOnSuccessListener(mGodotActivity, new OnSuccessListener<PendingDynamicLinkData>() {
                            @Override
                            public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                                // Null when the intent that opened the activity carries no dynamic
                                // link.
                                if (pendingDynamicLinkData != null) {
                                    Log.i(TAG,"pendingDynamicLinkData!=null");
                                    final Uri deepLink = pendingDynamicLinkData.getLink();
                                    if (deepLink != null) {
                                        Log.i(TAG,"deepLink!=null:"+deepLink.toString());

                                        // For a plain dynamic link that is not an invitation,
                                        // invite is null and invitationId stays "".
                                        FirebaseAppInvite invite = FirebaseAppInvite.getInvitation(pendingDynamicLinkData);
                                        String invitationId="";
                                        if (invite != null)
                                            invitationId = GDScriptBindingUtils.noNullString(invite.getInvitationId());
                                        // Each URI part can be absent, such as a link with no
                                        // fragment, so each goes through noNullString before it
                                        // reaches the dictionary.
                                        String scheme = GDScriptBindingUtils.noNullString(deepLink.getScheme());
                                        String host = GDScriptBindingUtils.noNullString(deepLink.getHost());
                                        Object[] pathsArray = new Object[deepLink.getPathSegments().size()];
                                        int index=0;
                                        for(String param: deepLink.getPathSegments()) {
                                            pathsArray[index] = param;
                                            index++;
                                        }
                                        Dictionary paramsDict = new Dictionary();
                                        // getQueryParameterNames yields each name once, and
                                        // getQueryParameter returns the first value, so "?a=1&a=2"
                                        // maps a to "1".
                                        for(String param: deepLink.getQueryParameterNames()) {
                                            paramsDict.put(param,GDScriptBindingUtils.noNullString(deepLink.getQueryParameter(param)));

                                            Log.i(TAG,"paramsDict["+param+"]="+paramsDict.get(param));
                                        }
                                        String fragment = GDScriptBindingUtils.noNullString(deepLink.getFragment());
                                        Log.i(TAG,"call _callback_dynamic_link_success:"+host);
                                        Log.i(TAG,"call pathsArray.length:"+String.valueOf(pathsArray.length));

                                        // These six keys form the dictionary the script's
                                        // _callback_dynamic_link_success receives as its only
                                        // argument.
                                        Dictionary result = new Dictionary();
                                        result.put("scheme",scheme);
                                        result.put("host",host);
                                        result.put("paths",pathsArray);
                                        result.put("params", paramsDict);
                                        result.put("fragment",fragment);
                                        result.put("invitationId",invitationId);
                                        GodotLib.calldeferred(mGDScriptCallback,
                                                "_callback_dynamic_link_success",
                                                new Object[]{
                                                        result
                                                });
                                    }
                                }
                            }
                        })
                        .addOnFailureListener(mGodotActivity, new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Log.w("godot", "getDynamicLink:onFailure", e);
                                e.printStackTrace();
                                // The failure is logged with its stack trace; the script receives
                                // only the bare fail call.
                                GodotLib.calldeferred(mGDScriptCallback, "_callback_dynamic_link_fail", EMPTY_PARAMS);
                            }
                        });
            }
        });

    }

    /**
     * Builds an invite intent and starts it for a result. title, message and deepLinkUri are
     * always applied, and each other field is set only when non-empty (TextUtils.isEmpty is true
     * for both null and ""). meta is never sent with the invite; it is handed back unchanged in
     * both callbacks so the script can match replies to requests.
     */
    public void sendInvite(final String title, final String message, final String deepLinkUri, final Dictionary meta, final String imageUri, final String callToAction, final String emailHtmlContent, final String emailSubject, final String analyticsTrackingId, final String iOSAppClientId)
    {
        mGodotActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppInviteInvitation.IntentBuilder intentBuilder =
                        new AppInviteInvitation.IntentBuilder(title)
                                .setMessage(message)
                                .setDeepLink(Uri.parse(deepLinkUri));

                if (!TextUtils.isEmpty(imageUri))
                    intentBuilder.setCustomImage(Uri.parse(imageUri));

                if (!TextUtils.isEmpty(callToAction))
                    intentBuilder.setCallToActionText(callToAction);

                if (!TextUtils.isEmpty(emailHtmlContent))
                    intentBuilder.setEmailHtmlContent(emailHtmlContent);

                if (!TextUtils.isEmpty(emailSubject))
                    intentBuilder.setEmailSubject(emailSubject);

                if (!TextUtils.isEmpty(analyticsTrackingId))
                    intentBuilder.setGoogleAnalyticsTrackingId(analyticsTrackingId);

                // platform 1 targets iOS
                if (!TextUtils.isEmpty(iOSAppClientId))
                    intentBuilder.setOtherPlatformsTargetApplication(1, iOSAppClientId);

                // The returned code goes to startActivityForResult below, so that the invite
                // screen's result reaches this callback.
                int requestCode = mGodotActivity.registerActivityResultCallback(
                        new Godot.ResultCallback() {
                            @Override
                            public void callback(int requestCode, int resultCode, Intent data) {
                                // Any result other than RESULT_OK, including a user cancel, is
                                // reported as a failure.
                                if (resultCode == Activity.RESULT_OK) {
                                    String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);
                                    for (String id : ids) {
                                        Log.d("Godot", "onActivityResult: sent invitation " + id);
                                    }
                                    // Success passes the array of sent invitation ids together
                                    // with the caller's meta.
                                    GodotLib.calldeferred(mGDScriptCallback, "_callback_invite_success", new Object[]{ids,meta});
                                } else {
                                    Log.d("Godot", "onActivityResult: sent fail");
                                    GodotLib.calldeferred(mGDScriptCallback, "_callback_invite_fail",new Object[]{meta});
                                }

                            }
                        }

                );
                // build() happens here, after every optional setter has run, so all fields set
                // above are in the launched intent.
                mGodotActivity.startActivityForResult(intentBuilder.build(), requestCode);

            }
        });
    }

    /**
     * Assembles a link on the caller's thread. The domain gets ".app.goo.gl" appended, so "mygame"
     * becomes "mygame.app.goo.gl". Each parameter group below is attached only if at least one of
     * its fields is set, and inside a group each setter runs only for a non-empty value. The
     * result always comes back through a build success or fail callback.
     */
    public void buildDynamicLink(final String domain,final String urlString
            ,final boolean shortDynamicLink
            ,final String androidPackageName
            ,final int androidMinimumVersion
            ,final String iOSBundleId
            ,final String iOSFallbackUrl
            ,final String iOSAppStoreId
            ,final String iOSCustomScheme
            ,final String iOSIpadBundleId
            ,final String iOSIpadFallbackUrl
            ,final String iOSMinimumVersion
            ,final String socialTitle
            ,final String socialDescription
            ,final String socialImageUrl
            ,final String analyticsSource
            ,final String analyticsMedium
            ,final String analyticsCampaign
            ,final String analyticsTerm
            ,final String analyticsContent)
    {
        DynamicLink.Builder dynamicLinkBuilder = FirebaseDynamicLinks.getInstance()
                .createDynamicLink()
                    .setDynamicLinkDomain(domain+".app.goo.gl")
                    .setLink(Uri.parse(urlString));

        // A positive minimum version alone is enough to add Android parameters: package "" with
        // minimum 12 uses the no-argument builder and sets version 12.
        if(!TextUtils.isEmpty(androidPackageName) || androidMinimumVersion>0)
        {
            DynamicLink.AndroidParameters.Builder androidBuilder;
            if(TextUtils.isEmpty(androidPackageName))
                androidBuilder = new DynamicLink.AndroidParameters.Builder();
            else
                androidBuilder = new DynamicLink.AndroidParameters.Builder(androidPackageName);

            // Zero or a negative value means no minimum version is set.
            if(androidMinimumVersion>0)
                androidBuilder.setMinimumVersion(androidMinimumVersion);

            dynamicLinkBuilder.setAndroidParameters(androidBuilder.build());
        }

        // The iOS group is added when any of its seven fields is set; the bundle id is passed to
        // the builder whether or not it is empty.
        if(!TextUtils.isEmpty(iOSBundleId)
                || !TextUtils.isEmpty(iOSFallbackUrl)
                || !TextUtils.isEmpty(iOSAppStoreId)
                || !TextUtils.isEmpty(iOSCustomScheme)
                || !TextUtils.isEmpty(iOSIpadBundleId)
                || !TextUtils.isEmpty(iOSIpadFallbackUrl)
                || !TextUtils.isEmpty(iOSMinimumVersion))
        {
            DynamicLink.IosParameters.Builder iOSBuilder = new DynamicLink.IosParameters.Builder(iOSBundleId);
            if(!TextUtils.isEmpty(iOSFallbackUrl))
                iOSBuilder.setFallbackUrl(Uri.parse(iOSFallbackUrl));

            if(!TextUtils.isEmpty(iOSAppStoreId))
                iOSBuilder.setAppStoreId(iOSAppStoreId);

            if(!TextUtils.isEmpty(iOSCustomScheme))
                iOSBuilder.setCustomScheme(iOSCustomScheme);

            if(!TextUtils.isEmpty(iOSIpadBundleId))
                iOSBuilder.setIpadBundleId(iOSIpadBundleId);

            if(!TextUtils.isEmpty(iOSIpadFallbackUrl))
                iOSBuilder.setIpadFallbackUrl(Uri.parse(iOSIpadFallbackUrl));

            if(!TextUtils.isEmpty(iOSMinimumVersion))
                iOSBuilder.setMinimumVersion(iOSMinimumVersion);

            dynamicLinkBuilder.setIosParameters(iOSBuilder.build());
        }

        // Social preview fields follow the same rule: the group is added if any of title,
        // description or image is set.
        if(!TextUtils.isEmpty(socialTitle)
           || !TextUtils.isEmpty(socialDescription)
           || !TextUtils.isEmpty(socialImageUrl))
        {
            DynamicLink.SocialMetaTagParameters.Builder socialBuilder = new DynamicLink.SocialMetaTagParameters.Builder();

            if(!TextUtils.isEmpty(socialTitle))
                socialBuilder.setTitle(socialTitle);

            if(!TextUtils.isEmpty(socialDescription))
                socialBuilder.setDescription(socialDescription);

            if(!TextUtils.isEmpty(socialImageUrl))
                socialBuilder.setImageUrl(Uri.parse(socialImageUrl));

            dynamicLinkBuilder.setSocialMetaTagParameters(socialBuilder.build());
        }

        // Campaign fields are grouped the same way, with one setter for each non-empty value.
        if(!TextUtils.isEmpty(analyticsSource)
           || !TextUtils.isEmpty(analyticsMedium)
           || !TextUtils.isEmpty(analyticsCampaign)
           || !TextUtils.isEmpty(analyticsTerm)
           || !TextUtils.isEmpty(analyticsContent))
        {
            DynamicLink.GoogleAnalyticsParameters.Builder analyticsBuilder = new DynamicLink.GoogleAnalyticsParameters.Builder();
            if(!TextUtils.isEmpty(analyticsSource))
                analyticsBuilder.setSource(analyticsSource);

            if(!TextUtils.isEmpty(analyticsMedium))
                analyticsBuilder.setMedium(analyticsMedium);

            if(!TextUtils.isEmpty(analyticsCampaign))
                analyticsBuilder.setCampaign(analyticsCampaign);

            if(!TextUtils.isEmpty(analyticsTerm))
                analyticsBuilder.setTerm(analyticsTerm);

            if(!TextUtils.isEmpty(analyticsContent))
                analyticsBuilder.setContent(analyticsContent);

            dynamicLinkBuilder.setGoogleAnalyticsParameters(analyticsBuilder.build());
        }

        // A short link needs a network round trip. Its listener is activity-scoped like the ones
        // above, and on success only the short link string reaches the script, while the preview
        // link is just logged.
        if(shortDynamicLink)
        {
            dynamicLinkBuilder.buildShortDynamicLink().addOnCompleteListener(mGodotActivity, new OnCompleteListener<ShortDynamicLink>() {
                @Override
                public void onComplete(@NonNull Task<ShortDynamicLink> task) {
                    if (task.isSuccessful()) {

                        final Uri shortLinkUri = task.getResult().getShortLink();
                        Uri flowchartLinkUri = task.getResult().getPreviewLink();
                        Log.i("GodotFirebaseDL","buildDynamicLink-flowchartLinkUri:"+flowchartLinkUri.toString());
                        String sShortLink = shortLinkUri.toString();



                        GodotLib.calldeferred(mGDScriptCallback, "_callback_dynamic_link_build_success",new Object[]{sShortLink});
                    }
                    else
                    {
                        // getException may be null for a failed task, so it is checked before
                        // printing; the script again receives the bare fail call.
                        Exception ex = task.getException();
                        if(ex!=null)
                            ex.printStackTrace();
                        GodotLib.calldeferred(mGDScriptCallback, "_callback_dynamic_link_build_fail",EMPTY_PARAMS);
                    }
                }
            });
        }
        else
        {
            // A long link is built locally with no network, so success is reported at once.
            GodotLib.calldeferred(mGDScriptCallback, "_callback_dynamic_link_build_success",new Object[]{dynamicLinkBuilder.buildDynamicLink().getUri().toString()});
        }
    }
}
