/*
 * Turns the section's profiles array into AdProfile objects and back. Being an ArrayList, the list
 * keeps the server's order, and toJson writes each profile's own JSON object rather than
 * rebuilding it.
 */
package app.ads;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ad profiles of the server's "banner-priority" section: {"profiles":[{AdProfile}, ...]}.
 */
public class AdProfileList extends ArrayList<AdProfile> {

    /**
     * A missing "profiles" gives an empty list; an element that is no object is skipped.
     */
    public static AdProfileList fromJson(final JSONObject jsonObject) {
        AdProfileList adProfileList = new AdProfileList();
        JSONArray profiles = jsonObject.optJSONArray("profiles");
        // Testing profiles for null in the loop condition ends the loop at once when "profiles" is
        // missing or not an array.
        for (int i = 0; profiles != null && i < profiles.length(); i++) {
            JSONObject profile = profiles.optJSONObject(i);
            if (profile != null) {
                adProfileList.add(new AdProfile(profile));
            }
        }
        return adProfileList;
    }

    public static JSONObject toJson(final Context context, final AdProfileList adProfileList) {
        JSONArray profiles = new JSONArray();
        for (AdProfile adProfile : adProfileList) {
            // Puts the same JSONObject the profile holds, so keys the getters never read survive a
            // fromJson and toJson round trip.
            profiles.put(adProfile.json);
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("profiles", profiles);
        } catch (JSONException e) {
            // On failure only a stack trace is printed, and the object returned has no "profiles",
            // which fromJson reads back as an empty list.
            e.printStackTrace();
        }
        return jsonObject;
    }
}
