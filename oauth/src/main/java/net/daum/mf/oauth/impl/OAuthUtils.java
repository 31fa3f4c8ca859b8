/*
 * Builds the OAuth authorization callback URL for a consumer key and checks whether a URL scheme
 * matches it. An empty or null suffix selects the form without a suffix in both methods.
 */
package net.daum.mf.oauth.impl;

import android.text.TextUtils;

public class OAuthUtils {

    public static String getAuthrizationCallbackUrl(String consumerKey, String urlSchemeSuffix) {
        if (TextUtils.isEmpty(urlSchemeSuffix)) {
            // No suffix: only the consumer key fills the template.
            return String.format(Constant.URL_AUTHORIZE_CALLBACK, consumerKey);
        } else {
            return String.format(Constant.URL_AUTHORIZE_CALLBACK_WITH_SUFFIX, consumerKey, urlSchemeSuffix);
        }
    }

    public static boolean isAuthrizationCallbackUrl(String scheme, String consumerKey, String urlSchemeSuffix) {
        // A null or empty scheme never matches.
        if (TextUtils.isEmpty(scheme)) {
            return false;
        }

        if (TextUtils.isEmpty(urlSchemeSuffix)) {
            return scheme.equals(Constant.SCHEME_OAUTH_PREFIX + consumerKey);
        } else {
            // With a suffix, the expected scheme is prefix + key + "-" + suffix. For key "k" and
            // suffix "s", that is the prefix followed by "k-s".
            return scheme.equals(Constant.SCHEME_OAUTH_PREFIX + consumerKey + "-" + urlSchemeSuffix);
        }
    }
}
