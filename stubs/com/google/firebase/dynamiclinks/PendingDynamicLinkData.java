/*
 * Stand-in for Firebase Dynamic Links' PendingDynamicLinkData: the deep link that opened the app,
 * with the extras (such as an invitation) that came with it.
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;
import android.os.Bundle;

public class PendingDynamicLinkData {
    private final Uri link;
    private final Bundle extensions;

    PendingDynamicLinkData(Uri link, Bundle extensions) {
        this.link = link;
        this.extensions = extensions == null ? new Bundle() : extensions;
    }

    public Uri getLink() {
        return link;
    }

    public Bundle getExtensions() {
        return extensions;
    }
}
