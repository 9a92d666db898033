/*
 * Static checks for runtime permissions and the overlay setting; both report granted below API 23
 * and when the platform or support classes they need are missing.
 */
package app.ads;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

public class PermissionUtils {
    private static final String TAG = PermissionUtils.class.getSimpleName();

    public static boolean isPermissionGranted(Context context, String str) {
        boolean granted = true;
        // From API 23 only PERMISSION_GRANTED passes, and the missing-library fallback in
        // queryPermissionState also yields that value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (queryPermissionState(context, str) == PackageManager.PERMISSION_GRANTED) {
                Logger.debug(TAG, "GRANTED " + str);
            } else {
                Logger.error(TAG, "DENIED " + str);
                granted = false;
            }
        }
        return granted;
    }

    // Falls back to granted when the support library is missing
    private static int queryPermissionState(Context context, String str) {
        int state = PackageManager.PERMISSION_GRANTED;
        try {
            state = ContextCompat.checkSelfPermission(context, str);
        } catch (NoClassDefFoundError e) {
        }
        return state;
    }

    /**
     * True below API 23 or when Settings.canDrawOverlays cannot be linked; otherwise it is the
     * system's answer for this app.
     */
    public static boolean canDrawOverlays(Context context) {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                allowed = Settings.canDrawOverlays(context);
            } catch (NoClassDefFoundError e) {
            }
        }
    	return allowed;
    }
}
