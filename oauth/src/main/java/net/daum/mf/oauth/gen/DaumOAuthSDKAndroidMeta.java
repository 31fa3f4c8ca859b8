/*
 * A non-instantiable holder of the fixed SDK version, which the user agent ends with.
 */
package net.daum.mf.oauth.gen;

/**
 * The SDK's version, sent in the user agent of every API call.
 */
public final class DaumOAuthSDKAndroidMeta {
    private static final String VERSION = "1.0";

    private DaumOAuthSDKAndroidMeta() {
    }

    public static String getVersion() {
        return VERSION;
    }
}
