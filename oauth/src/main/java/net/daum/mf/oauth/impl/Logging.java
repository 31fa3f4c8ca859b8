/*
 * Writes debug messages to Android's log under the tag DaumOAuthSDK.
 */
package net.daum.mf.oauth.impl;

import android.util.Log;

public final class Logging {
    private Logging() {
    }

    public static void debug(String message) {
        Log.d("DaumOAuthSDK", message);
    }
}
