/*
 * Turns the section into ReEngagement objects one item at a time, each inside its own try, so a
 * bad item costs only itself. Every item carries the section's list id.
 */
package app.ads;

import android.util.Base64;

import com.calldorado.data.ReEngagement;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's "reengage" section: {"id": listId, "items": [{"id", "name", "type" (a
 * ReEngagement.Type name), "image" (base64, optional), "image_id", "deep_link", "message",
 * "start_date", "end_date" (ms)}]}. The rows replace the re_engagement table; the list id comes
 * back as "reid". An item of an unknown type is skipped.
 */
public final class ReengageParser {

    private static final String TAG = ReengageParser.class.getSimpleName();
    private ArrayList<ReEngagement> items = new ArrayList<>();

    public final ArrayList<ReEngagement> getItems() {
        return items;
    }

    public static ReengageParser fromJson(JSONObject jSONObject) {
        ReengageParser parser = new ReengageParser();
        // A section without an id gets the list id "0".
        String listId = jSONObject.optString("id", "0");
        JSONArray array = jSONObject.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            try {
                // A missing image gives null rather than an empty string, so no decode is
                // attempted.
                String image = json.optString("image", null);
                parser.items.add(new ReEngagement(json.getString("id"), json.optString("name"),
                        ReEngagement.Type.valueOf(json.getString("type")),
                        image == null ? null : Base64.decode(image, Base64.DEFAULT),
                        json.optString("deep_link"), json.optString("message"),
                        new Date(json.optLong("start_date")), new Date(json.optLong("end_date")),
                        listId, json.optInt("image_id")));
            } catch (JSONException | IllegalArgumentException e) {
                Logger.warn(TAG, "Skipped re-engagement item " + i + ": " + e.getMessage());
            }
        }
        return parser;
    }
}
