/*
 * Stand-in for Google's App Invite screen: IntentBuilder makes the Intent that opens it, with the
 * fields set as extras; getInvitationIds reads the ids of the invitations sent from its answer.
 */
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class AppInviteInvitation {
    public static String[] getInvitationIds(int resultCode, Intent result) {
        String[] ids = resultCode == Activity.RESULT_OK && result != null
                ? result.getStringArrayExtra("invitation_ids") : null;
        return ids == null ? new String[0] : ids;
    }

    public static class IntentBuilder {
        private final Intent intent = new Intent("com.google.android.gms.appinvite.ACTION_APP_INVITE");

        public IntentBuilder(CharSequence title) {
            put("title", title);
        }

        private IntentBuilder put(String name, Object value) {
            intent.putExtra(name, String.valueOf(value));
            return this;
        }

        /**
         * No length checks here; the real builder rejects an over-long message or call-to-action
         * text.
         */
        public IntentBuilder setMessage(CharSequence message) { return put("message", message); }
        public IntentBuilder setDeepLink(Uri deepLink) { return put("deepLink", deepLink); }
        public IntentBuilder setCustomImage(Uri image) { return put("customImage", image); }
        public IntentBuilder setCallToActionText(CharSequence text) { return put("callToActionText", text); }
        public IntentBuilder setEmailHtmlContent(String html) { return put("emailHtmlContent", html); }
        public IntentBuilder setEmailSubject(String subject) { return put("emailSubject", subject); }
        public IntentBuilder setGoogleAnalyticsTrackingId(String id) { return put("googleAnalyticsTrackingId", id); }

        /** The client id of the app on another platform (1: iOS). */
        public IntentBuilder setOtherPlatformsTargetApplication(int platform, String clientId) {
            return put("otherPlatformsTargetApplication." + platform, clientId);
        }

        public Intent build() {
            return new Intent(intent);
        }
    }
}
