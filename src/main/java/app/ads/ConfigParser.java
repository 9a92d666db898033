/*
 * Keeps the raw section object and hands it out unchanged. The key arrays group the names by value
 * type for code that copies the values.
 */
package app.ads;

import org.json.JSONObject;

/**
 * The server's "config" section. Every key it carries is optional;
 * ClientConfig.applyConfig(ConfigParser) stores those present under the same names: strings "clid",
 * "rseq", "suid", "adUnitId", "profileOrder"; ints "wicHideDelay" (s), "eventDelay" (s),
 * "missedCallDelay" (s, -1 = no missed-call screen), "loadType", "changelistVersion"; booleans
 * "firstDeclinedForeign", "showAds", "disabled", "addt", "tenjin"; "minCallDuration" (ms, long) and
 * "autoBlock" (array of auto-block numbers).
 */
public final class ConfigParser {
    public static final String[] STRING_KEYS = {"clid", "rseq", "suid", "adUnitId", "profileOrder"};
    public static final String[] INT_KEYS = {"wicHideDelay", "eventDelay", "missedCallDelay", "loadType", "changelistVersion"};
    public static final String[] BOOLEAN_KEYS = {"firstDeclinedForeign", "showAds", "disabled", "addt", "tenjin"};

    private final JSONObject values;

    /**
     * fromJson is the only way to build one, and it neither copies nor checks the object, so a
     * missing or mistyped key only shows when its value is read.
     */
    private ConfigParser(JSONObject values) {
        this.values = values;
    }

    public final JSONObject getValues() {
        return values;
    }

    public static ConfigParser fromJson(JSONObject jSONObject) {
        return new ConfigParser(jSONObject);
    }
}
