/*
 * Stand-in for Firebase Dynamic Links and its link service: it keeps the short links it makes in
 * this process, and resolves the link that opened the app (a short link it made, or a long link)
 * into its deep link. It answers on the main thread, after the call returns.
 */
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    /** Short link -> the long link it stands for. */
    private final Map<String, Uri> shortLinks = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }

    /** The dynamic link of the intent, with the intent's extras; null data when it has none. */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        // Only short links made in this process resolve; the real service resolves any it made.
        Uri longLink = data == null ? null : shortLinks.getOrDefault(data.toString(), data);
        String link = longLink == null || longLink.isOpaque() ? null : longLink.getQueryParameter("link");
        return TaskCompletionSource.later(link == null ? null
                : new PendingDynamicLinkData(Uri.parse(link), intent.getExtras()), null);
    }

    /** A short link on the long link's domain. */
    Task<ShortDynamicLink> shorten(Uri longLink) {
        Uri shortLink = longLink.buildUpon().clearQuery()
                .path(Long.toString(random.nextLong() & Long.MAX_VALUE, 36)).build();
        shortLinks.put(shortLink.toString(), longLink);
        return TaskCompletionSource.later(new ShortDynamicLink(shortLink), null);
    }
}
