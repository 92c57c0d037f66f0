/*
 * Checks whether every runtime permission in a list is granted; MainActivity requests the
 * permissions only when this returns false.
 */
package org.fensarex.mobile;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public final class PermissionHelper {
    /** True iff every named permission is granted. */
    public static boolean hasPermissions(Context context, String[] permissions) {
        // An empty array skips the loop and returns true, so no request is launched.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
