/*
 * Holds only the map from name to ProfileData, read by the same helper as the current section, so
 * both sections follow the same skipping rules. Unlike CurrentTargetingParser, it keeps no id and
 * has no toJson.
 */
package app.ads;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The server's "targeting-historic" section: {"profiles": {"p3": {ProfileData}, ...}}, profiles the
 * server derived from earlier data; each is stored under its name.
 */
public final class HistoricTargetingParser {

    private HashMap<String, ProfileData> profiles = new HashMap<>();

    public final HashMap<String, ProfileData> getProfiles() {
        return profiles;
    }

    public static HistoricTargetingParser fromJson(JSONObject jSONObject) {
        HistoricTargetingParser parser = new HistoricTargetingParser();
        parser.profiles = CurrentTargetingParser.profilesFromJson(jSONObject);
        return parser;
    }
}
