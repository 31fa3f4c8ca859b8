/*
 * Checks a named permission for the calling process by its own pid and uid; any result other than
 * PERMISSION_GRANTED, a denial included, gives false.
 */
package net.daum.mf.speech.api.impl.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

public final class PermissionUtils {
    private PermissionUtils() {
    }

    /** Whether this app holds the permission. */
    public static boolean checkMandatoryPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
}
