/*
 * Wraps one server profile object and reads its fields on demand, so nothing is parsed or checked
 * up front. getTimeout combines the profile's per-trigger timeouts with a debug override from the
 * client configuration.
 */
package app.ads;

import android.content.Context;

import org.json.JSONObject;

/**
 * One ad profile of the server's "banner-priority" section, kept as the JSON it came in:
 * {"name":"p1", "network":"flurry" or "dfp", "apikey":"...", "adunit":"...", "clickzone":"...",
 * "timeout":{"call":30, "default":3600}} (timeouts in seconds per lowercased LoadTrigger).
 */
public class AdProfile {

    /**
     * Seconds a loaded ad stays usable when the profile names no timeout for its trigger.
     */
    private static final long DEFAULT_TIMEOUT = 3600;

    /**
     * Package-private so AdProfileList.toJson can write the object back as is. The getters read it
     * live, so later changes to this object show in them.
     */
    final JSONObject json;

    public AdProfile(final JSONObject json) {
        this.json = json;
    }

    public final String getName() {
        return json.optString("name");
    }

    public final String getNetwork() {
        return json.optString("network");
    }

    /**
     * @return The API key, null if the profile has none.
     */
    public final String getApiKey() {
        // The other getters give an empty string for a missing key, but this one gives null, so
        // callers can tell no key from an empty one.
        return json.optString("apikey", null);
    }

    public final String getAdUnitId() {
        return json.optString("adunit");
    }

    public final String getClickZone() {
        return json.optString("clickzone");
    }

    /**
     * @return Milliseconds a result loaded for the trigger stays usable: the debug timeout when
     * one is set (above 0), else the profile's timeout for the trigger, else its "default".
     */
    public final long getTimeout(final Context context, final AdResult.LoadTrigger trigger) {
        long debugTimeout = ServiceRegistry.getInstance(context).getClientConfig()
                .getDebugAdTimeout();
        JSONObject timeouts = json.optJSONObject("timeout");
        if (timeouts == null) {
            timeouts = new JSONObject();
        }
        // Trace with debug timeout 0 and {"call":30,"default":3600}: a trigger whose name
        // lowercases to "call" gives 30, so 30000 ms. An unlisted trigger gives "default", so
        // 3600000 ms. With no "timeout" object, the empty object made above yields
        // DEFAULT_TIMEOUT, which is also 3600000 ms. 1000L keeps the product in long arithmetic.
        return 1000L * (debugTimeout > 0 ? debugTimeout : timeouts.optLong(
                String.valueOf(trigger).toLowerCase(), timeouts.optLong("default", DEFAULT_TIMEOUT)));
    }
}
