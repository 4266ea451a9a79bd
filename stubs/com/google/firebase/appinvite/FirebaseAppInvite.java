/* Stand-in for Firebase App Invite: the invitation id that came with the dynamic link's extras. */
package com.google.firebase.appinvite;

import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

public class FirebaseAppInvite {
    private final String invitationId;

    private FirebaseAppInvite(String invitationId) {
        this.invitationId = invitationId;
    }

    /** Null when the link carries no invitation. */
    public static FirebaseAppInvite getInvitation(PendingDynamicLinkData data) {
        String id = data.getExtensions().getString("invitation_id");
        return id == null ? null : new FirebaseAppInvite(id);
    }

    public String getInvitationId() {
        return invitationId;
    }
}
