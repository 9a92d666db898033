/*
 * Splits the payload into its two known sections and parses each one that is present. A missing or
 * non-object section leaves its getter returning null, so callers must check both getters.
 */
package app.ads;

import org.json.JSONObject;

/**
 * A PACEMAKER payload: the "package-info" and "screen-priority" sections, in the server's format.
 */
public final class PacemakerResponse {
    private PackageInfoParser packageInfoParser;
    private ScreenPriorityParser screenPriority;

    public static PacemakerResponse fromJson(JSONObject json) {
        PacemakerResponse response = new PacemakerResponse();
        // optJSONObject gives null for a missing or non-object value. Other keys of the payload
        // are ignored.
        JSONObject packageInfo = json.optJSONObject("package-info");
        JSONObject screenPriority = json.optJSONObject("screen-priority");
        if (packageInfo != null) {
            response.packageInfoParser = PackageInfoParser.fromJson(packageInfo);
        }
        if (screenPriority != null) {
            response.screenPriority = ScreenPriorityParser.fromJson(screenPriority);
        }
        return response;
    }

    public final PackageInfoParser getPackageInfoParser() {
        return packageInfoParser;
    }

    public final ScreenPriorityParser getScreenPriority() {
        return screenPriority;
    }
}
