/*
 * Parses the current-targeting section into an id and a map from profile name to ProfileData, and
 * writes it back in the same shape. The profile-map reader here is also used by
 * HistoricTargetingParser.
 */
package app.ads;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's "targeting-current" section: {"id": "...", "profiles": {"p1": {ProfileData}, ...}}.
 * Its id is sent back as "taid"; each profile is stored under its name.
 */
public final class CurrentTargetingParser {

    /**
     * "0" both for a new parser and when fromJson finds no "id".
     */
    private String id = "0";
    private HashMap<String, ProfileData> profiles = new HashMap<>();

    public final String getId() {
        return id;
    }

    public final HashMap<String, ProfileData> getProfiles() {
        return profiles;
    }

    /** Reads the "profiles" object of a targeting section: profile name -> ProfileData. */
    static HashMap<String, ProfileData> profilesFromJson(JSONObject jSONObject) {
        HashMap<String, ProfileData> profiles = new HashMap<>();
        JSONObject json = jSONObject.optJSONObject("profiles");
        if (json != null) {
            // Keys are unique within the object, so no profile overwrites another. The result is a
            // HashMap, so the JSON order is not kept.
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String name = keys.next();
                JSONObject profile = json.optJSONObject(name);
                // A value that is not an object is dropped, so {"p1":{...},"p2":5} yields only p1.
                if (profile != null) {
                    profiles.put(name, ProfileData.fromJson(profile));
                }
            }
        }
        return profiles;
    }

    public static CurrentTargetingParser fromJson(JSONObject jSONObject) {
        CurrentTargetingParser parser = new CurrentTargetingParser();
        parser.id = jSONObject.optString("id", "0");
        parser.profiles = profilesFromJson(jSONObject);
        return parser;
    }

    public static JSONObject toJson(CurrentTargetingParser parser) {
        // A null parser gives null, not an empty object, so callers must handle a null result.
        if (parser == null) {
            return null;
        }
        JSONObject jSONObject = new JSONObject();
        JSONObject profiles = new JSONObject();
        try {
            // Each profile is written through ProfileData.toJson. A failure on any entry jumps
            // past the remaining entries and the id, leaving an empty object.
            for (Map.Entry<String, ProfileData> entry : parser.profiles.entrySet()) {
                profiles.put(entry.getKey(), ProfileData.toJson(entry.getValue()));
            }
            jSONObject.put("id", parser.id);
            jSONObject.put("profiles", profiles);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jSONObject;
    }
}
