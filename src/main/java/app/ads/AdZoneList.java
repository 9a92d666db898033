/*
 * Parses the zones array into AdZoneEntry objects and writes them back in the same shape. A list
 * read with fromJson and written with toJson keeps its zone ids and the order of its profile
 * names.
 */
package app.ads;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The zones of the server's "banner-priority" section:
 * {"zones":[{"zone":"missed_not_in_phonebook_unknown_bottom", "profiles":["p1","p2"]}, ...]}.
 */
public class AdZoneList extends ArrayList<AdZoneEntry> {

    /**
     * A missing "zones" gives an empty list; an element that is no object is skipped.
     */
    public static AdZoneList fromJson(final JSONObject jsonObject) {
        AdZoneList adZoneList = new AdZoneList();
        JSONArray zones = jsonObject.optJSONArray("zones");
        for (int i = 0; zones != null && i < zones.length(); i++) {
            JSONObject zone = zones.optJSONObject(i);
            if (zone != null) {
                AdZoneEntry adZoneEntry = new AdZoneEntry();
                // A zone object without "zone" gets an empty id; the zone is still kept.
                adZoneEntry.zoneId = zone.optString("zone");
                JSONArray names = zone.optJSONArray("profiles");
                // A missing or non-array "profiles" leaves the entry with no names, but the entry
                // is still added.
                for (int j = 0; names != null && j < names.length(); j++) {
                    // Each element is kept as text at its own position, duplicates included,
                    // because this order is the order the profiles are tried in.
                    adZoneEntry.profileNames.add(names.optString(j));
                }
                adZoneList.add(adZoneEntry);
            }
        }
        return adZoneList;
    }

    public static JSONObject toJson(final AdZoneList adZoneList) {
        JSONArray zones = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        try {
            for (AdZoneEntry adZoneEntry : adZoneList) {
                // The JSONArray copies the names as they are now. A null zoneId removes the "zone"
                // key, since put with a null value removes it, and fromJson then reads the key
                // back as "".
                zones.put(new JSONObject().put("zone", adZoneEntry.zoneId)
                        .put("profiles", new JSONArray(adZoneEntry.profileNames)));
            }
            jsonObject.put("zones", zones);
        } catch (JSONException e) {
            // A failure inside the loop skips the put of "zones", so the result is an empty
            // object.
            e.printStackTrace();
        }
        return jsonObject;
    }
}
