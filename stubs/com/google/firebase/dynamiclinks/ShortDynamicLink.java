/* Stand-in for Firebase Dynamic Links' ShortDynamicLink: a short link made by the link service. */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class ShortDynamicLink {
    private final Uri shortLink;

    ShortDynamicLink(Uri shortLink) {
        this.shortLink = shortLink;
    }

    public Uri getShortLink() {
        return shortLink;
    }

    public Uri getPreviewLink() {
        return shortLink.buildUpon().appendQueryParameter("d", "1").build();
    }
}
