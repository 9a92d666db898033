/*
 * Parses the package-info section into an id, a section timestamp and a list of per-app entries.
 * Lookups by clid are a linear scan, and toJson writes the same shape back.
 */
package app.ads;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's "package-info" section: {"id": "...", "timestamp": ms, "packages": [{"clid": "...",
 * "timestamp": ms}, ...]}. The id is sent back as "pkid".
 */
public final class PackageInfoParser {

    /**
     * "0" both for a new parser and when the section has no "id".
     */
    public String packageId = "0";
    private long timestamp;
    private ArrayList<PackageEntry> packages = new ArrayList<>();

    /**
     * Builds a new Date on each call. A missing timestamp reads as 0, the epoch.
     */
    public final Date getTimestamp() {
        return new Date(timestamp);
    }

    /** @return the entry of that clid, or null. */
    public final PackageEntry findByClid(String clid) {
        for (PackageEntry entry : packages) {
            // With duplicate clids, the first entry wins. An entry with a null clid never matches,
            // and a null argument matches nothing.
            if (entry.clid != null && entry.clid.equals(clid)) {
                return entry;
            }
        }
        return null;
    }

    public static PackageInfoParser fromJson(JSONObject jSONObject) {
        PackageInfoParser parser = new PackageInfoParser();
        parser.packageId = jSONObject.optString("id", "0");
        parser.timestamp = jSONObject.optLong("timestamp");
        JSONArray array = jSONObject.optJSONArray("packages");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) {
                PackageEntry entry = new PackageEntry();
                // Null rather than "" when "clid" is absent, so findByClid can never return such
                // an entry.
                entry.clid = json.optString("clid", null);
                entry.timestamp = json.optLong("timestamp");
                parser.packages.add(entry);
            }
        }
        return parser;
    }

    public static JSONObject toJson(PackageInfoParser parser) {
        if (parser == null) {
            return null;
        }
        JSONObject jSONObject = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            for (PackageEntry entry : parser.packages) {
                // For a null clid, put removes the key, so the entry is written without "clid" and
                // fromJson reads it back as null again.
                array.put(new JSONObject().put("clid", entry.clid).put("timestamp", entry.timestamp));
            }
            jSONObject.put("id", parser.packageId);
            jSONObject.put("timestamp", parser.timestamp);
            jSONObject.put("packages", array);
        } catch (JSONException e) {
            // A failure inside the loop also skips id, timestamp and packages, leaving an empty
            // object.
            e.printStackTrace();
        }
        return jSONObject;
    }
}
