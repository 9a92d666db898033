/*
 * Holds the fixed user-facing texts as fields of one eagerly created instance. Permission messages
 * are built by mapping a permission name to a short label and wrapping the label in a sentence.
 */
package app.ads;

/** The texts the SDK shows. */
public final class AppConstants {
    /**
     * Created when the class loads, so getInstance needs no locking and always returns the same
     * object.
     */
    private static final AppConstants instance = new AppConstants();

    public final String MSG_SEARCHING = "Searching...";
    public final String MSG_NO_RESULTS = "No results";
    public final String defaultCallerName = "Unknown caller";
    public final String defaultName = "Spam";
    public final String unknownName = "Unknown";
    public final String hiddenName = "Private number";
    public final String actionButtonText = "Open";

    private AppConstants() {
    }

    public static AppConstants getInstance() {
        return instance;
    }

    public final String getPermissionLabel(String permission) {
        // permission must not be null, because a switch on a null String throws
        // NullPointerException.
        switch (permission) {
            case "android.permission.READ_PHONE_STATE":
                return "Phone";
            case "android.permission.READ_CONTACTS":
                return "Contacts";
            case "android.permission.READ_CALL_LOG":
                return "Call log";
            case "android.permission.ACCESS_COARSE_LOCATION":
            case "android.permission.ACCESS_FINE_LOCATION":
                return "Location";
            case "android.settings.action.MANAGE_OVERLAY_PERMISSION":
                return "Display over other apps";
            default:
                // Unknown names give the text after the last dot, so "android.permission.CAMERA"
                // gives "CAMERA". A name with no dot comes back whole, since lastIndexOf returns
                // -1 and substring then starts at 0.
                return permission.substring(permission.lastIndexOf('.') + 1);
        }
    }

    public final String getPermissionGrantedText(String permission) {
        // Both message methods go through getPermissionLabel, so READ_CONTACTS gives "Contacts
        // access granted: ...".
        return getPermissionLabel(permission) + " access granted: caller ID works for every call.";
    }

    public final String getPermissionDeniedText(String permission) {
        return getPermissionLabel(permission) + " access denied: caller ID cannot work fully without it.";
    }
}
