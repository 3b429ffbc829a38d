/*
 * Replacement for the Dynamic Links builder. A short link is the domain prefix and a code made
 * from the long link (its deep link and Android parameters), so one notice keeps one short link.
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DynamicLink {
    public static class AndroidParameters {
        final String parameters;

        AndroidParameters(String parameters) {
            this.parameters = parameters;
        }

        public static class Builder {
            private final Uri.Builder query = new Uri.Builder();

            public Builder(String packageName) {
                query.appendQueryParameter("apn", packageName);
            }

            public Builder setMinimumVersion(int version) {
                query.appendQueryParameter("amv", String.valueOf(version));
                return this;
            }

            public Builder setFallbackUrl(Uri url) {
                query.appendQueryParameter("afl", url.toString());
                return this;
            }

            public AndroidParameters build() {
                return new AndroidParameters(query.build().getEncodedQuery());
            }
        }
    }

    public static class Builder {
        private Uri link;
        private String domainUriPrefix;
        private AndroidParameters androidParameters;

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String prefix) {
            this.domainUriPrefix = prefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters parameters) {
            this.androidParameters = parameters;
            return this;
        }

        /**
         * Ignores suffix and calls no server: the code is the long link's string hash in base 36,
         * and the returned task is already complete.
         */
        public Task<ShortDynamicLink> buildShortDynamicLink(int suffix) {
            if (link == null || domainUriPrefix == null)
                return Tasks.forException(new IllegalArgumentException("A link and a domain prefix are needed"));
            String longLink = domainUriPrefix + "/?link=" + Uri.encode(link.toString())
                    + (androidParameters == null ? "" : "&" + androidParameters.parameters);
            String code = Long.toString(longLink.hashCode() & 0xffffffffL, 36);
            final Uri shortLink = Uri.parse(domainUriPrefix + "/" + code);
            return Tasks.<ShortDynamicLink>forResult(new ShortDynamicLink() {
                @Override
                public Uri getShortLink() {
                    return shortLink;
                }
            });
        }
    }
}
