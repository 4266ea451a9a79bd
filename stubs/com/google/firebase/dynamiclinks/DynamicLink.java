/*
 * Stand-in for Firebase Dynamic Links' DynamicLink and its builders: the long link in its public
 * URL form, https://<domain>/?link=<deep link>&<parameter>=<value>..., with the parameters set.
 */
package com.google.firebase.dynamiclinks;

import android.app.ActivityThread;
import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicLink {
    private final Uri uri;

    DynamicLink(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    /** A block of long-link query parameters, in the order they were set (by B, its builder). */
    static class Parameters<B> {
        final Map<String, String> values = new LinkedHashMap<>();

        @SuppressWarnings("unchecked")
        B put(String name, Object value) {
            values.put(name, String.valueOf(value));
            return (B) this;
        }
    }

    public static class AndroidParameters extends Parameters<AndroidParameters.Builder> {
        public static class Builder extends AndroidParameters {
            /** For the calling app's package. */
            public Builder() { this(ActivityThread.currentApplication().getPackageName()); }
            public Builder(String packageName) { put("apn", packageName); }
            public Builder setMinimumVersion(int version) { return put("amv", version); }
            public AndroidParameters build() { return this; }
        }
    }

    public static class IosParameters extends Parameters<IosParameters.Builder> {
        public static class Builder extends IosParameters {
            public Builder(String bundleId) { put("ibi", bundleId); }
            public Builder setFallbackUrl(Uri url) { return put("ifl", url); }
            public Builder setAppStoreId(String id) { return put("isi", id); }
            public Builder setCustomScheme(String scheme) { return put("ius", scheme); }
            public Builder setIpadBundleId(String bundleId) { return put("ipbi", bundleId); }
            public Builder setIpadFallbackUrl(Uri url) { return put("ipfl", url); }
            public Builder setMinimumVersion(String version) { return put("imv", version); }
            public IosParameters build() { return this; }
        }
    }

    public static class SocialMetaTagParameters extends Parameters<SocialMetaTagParameters.Builder> {
        public static class Builder extends SocialMetaTagParameters {
            public Builder setTitle(String title) { return put("st", title); }
            public Builder setDescription(String description) { return put("sd", description); }
            public Builder setImageUrl(Uri url) { return put("si", url); }
            public SocialMetaTagParameters build() { return this; }
        }
    }

    public static class GoogleAnalyticsParameters extends Parameters<GoogleAnalyticsParameters.Builder> {
        public static class Builder extends GoogleAnalyticsParameters {
            public Builder setSource(String source) { return put("utm_source", source); }
            public Builder setMedium(String medium) { return put("utm_medium", medium); }
            public Builder setCampaign(String campaign) { return put("utm_campaign", campaign); }
            public Builder setTerm(String term) { return put("utm_term", term); }
            public Builder setContent(String content) { return put("utm_content", content); }
            public GoogleAnalyticsParameters build() { return this; }
        }
    }

    public static class Builder {
        private String domain;
        private Uri link;
        /** Android, iOS, social and analytics blocks. */
        private final Parameters<?>[] blocks = new Parameters<?>[4];

        Builder() {
        }

        public Builder setDynamicLinkDomain(String domain) { this.domain = domain; return this; }
        public Builder setLink(Uri link) { this.link = link; return this; }
        public Builder setAndroidParameters(AndroidParameters p) { return set(0, p); }
        public Builder setIosParameters(IosParameters p) { return set(1, p); }
        public Builder setSocialMetaTagParameters(SocialMetaTagParameters p) { return set(2, p); }
        public Builder setGoogleAnalyticsParameters(GoogleAnalyticsParameters p) { return set(3, p); }

        private Builder set(int block, Parameters<?> parameters) {
            blocks[block] = parameters;
            return this;
        }

        public DynamicLink buildDynamicLink() {
            Uri.Builder uri = new Uri.Builder().scheme("https").authority(domain).path("/")
                    .appendQueryParameter("link", String.valueOf(link));
            for (Parameters<?> block : blocks)
                if (block != null)
                    for (Map.Entry<String, String> value : block.values.entrySet())
                        uri.appendQueryParameter(value.getKey(), value.getValue());
            return new DynamicLink(uri.build());
        }

        /** The link service makes a short link from the long one. */
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            // The short link is made in this process and only this process's FirebaseDynamicLinks
            // can resolve it, whereas the library asks the link service over the network.
            return FirebaseDynamicLinks.getInstance().shorten(buildDynamicLink().getUri());
        }
    }
}
