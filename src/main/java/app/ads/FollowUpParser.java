/*
 * Reads and writes a single id, and fromJson and toJson round-trip it.
 */
package app.ads;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's "follow-up" section: {"id": "..."}. The id is sent back as "fuid"; a new parser has
 * id "0" (none received).
 */
public final class FollowUpParser {

    private String id = "0";

    public final String getId() {
        return id;
    }

    public static FollowUpParser fromJson(JSONObject jSONObject) {
        FollowUpParser parser = new FollowUpParser();
        // A section without "id" gives "0", the same as a new parser, so the two cannot be told
        // apart.
        parser.id = jSONObject.optString("id", "0");
        return parser;
    }

    public static JSONObject toJson(FollowUpParser parser) {
        // A null parser gives null rather than {"id":"0"}, so callers must handle a null result.
        if (parser == null) {
            return null;
        }
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("id", parser.id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jSONObject;
    }
}
