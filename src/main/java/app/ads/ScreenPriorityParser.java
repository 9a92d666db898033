/*
 * Reads the section into an id, a timestamp and a list of entries, and writes the same shape back,
 * so ScreenPriorityStore can keep it as a string. fromJson and toJson round-trip each other.
 */
package app.ads;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's "screen-priority" section: {"id": "...", "timestamp": ms, "priorities":
 * [{"package": "...", "priority": n}, ...]}. The id is sent back as "spid".
 */
public final class ScreenPriorityParser {

    /**
     * Defaults to "0", the id reported when no list is known.
     */
    private String id = "0";
    private long timestamp;
    private ArrayList<ScreenPriorityEntry> entries = new ArrayList<>();

    public final String getId() {
        return id;
    }

    /**
     * Builds a fresh Date on every call; an absent timestamp reads as 0, the epoch.
     */
    public final Date getTimestamp() {
        return new Date(timestamp);
    }

    /**
     * The live list is returned, so changes made by the caller alter what toJson writes.
     */
    public final ArrayList<ScreenPriorityEntry> getEntries() {
        return entries;
    }

    public static ScreenPriorityParser fromJson(JSONObject jSONObject) {
        ScreenPriorityParser parser = new ScreenPriorityParser();
        parser.id = jSONObject.optString("id", "0");
        parser.timestamp = jSONObject.optLong("timestamp");
        JSONArray array = jSONObject.optJSONArray("priorities");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            // Entries that are not objects are dropped; a missing package becomes an empty string
            // and a missing priority becomes 0.
            if (json != null) {
                parser.entries.add(new ScreenPriorityEntry(json.optString("package"), json.optInt("priority")));
            }
        }
        return parser;
    }

    public static JSONObject toJson(ScreenPriorityParser parser) {
        if (parser == null) {
            return null;
        }
        JSONObject jSONObject = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            for (ScreenPriorityEntry entry : parser.entries) {
                array.put(new JSONObject().put("package", entry.getPackageName()).put("priority", entry.getPriority()));
            }
            jSONObject.put("id", parser.id);
            jSONObject.put("timestamp", parser.timestamp);
            jSONObject.put("priorities", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jSONObject;
    }
}
