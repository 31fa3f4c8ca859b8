/*
 * Opens the SDK's SharedPreferences file by name, in multi-process mode on API 11 and later and in
 * private mode before that.
 */
package net.daum.mf.oauth.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public final class SharedPreferenceUtil {

  /**
   * Computed once when the class loads.
   */
  private static final boolean HAS_HONEYCOMB = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

  private SharedPreferenceUtil() {}

  public static SharedPreferences getSharedPref(Context context, String sharedPrefsKey) {
    if (HAS_HONEYCOMB) {
      // MODE_MULTI_PROCESS makes the file reload when another process has changed it.
      return context.getSharedPreferences(sharedPrefsKey, Context.MODE_MULTI_PROCESS);
    } else {
      return context.getSharedPreferences(sharedPrefsKey, Context.MODE_PRIVATE);
    }
  }
}
