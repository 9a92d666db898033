/*
 * Holds the section as an id and an ordered host list, read from and written back to the same JSON
 * shape.
 */
package app.ads;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's "server-address" section: {"id": "...", "hosts": ["http://...", ...]}. Requests
 * go to the hosts in turn; the id is sent back as "said".
 */
public final class ServerAddressParser {
    private final String id;
    private final List<String> hosts;

    public ServerAddressParser(String id, List<String> hosts) {
        // The list is kept as passed in, not copied.
        this.id = id;
        this.hosts = hosts;
    }

    public final String getId() {
        return id;
    }

    public final List<String> getHosts() {
        return hosts;
    }

    public static ServerAddressParser fromJson(JSONObject jSONObject) {
        ArrayList<String> hosts = new ArrayList<>();
        // A missing hosts array gives an empty list; optString keeps a non-string entry in its
        // string form.
        JSONArray array = jSONObject.optJSONArray("hosts");
        for (int i = 0; array != null && i < array.length(); i++) {
            hosts.add(array.optString(i));
        }
        // An absent id becomes "0".
        return new ServerAddressParser(jSONObject.optString("id", "0"), hosts);
    }

    public static JSONObject toJson(ServerAddressParser parser) {
        if (parser == null) {
            return null;
        }
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("id", parser.id);
            jSONObject.put("hosts", new JSONArray(parser.hosts));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jSONObject;
    }
}
