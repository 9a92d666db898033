/*
 * Every part is kept as a JSON string under a fixed key and parsed again on each read; apart from
 * cacheNumber, read and write are the only paths to the preferences. An unreadable string reads
 * the same as an absent one.
 */
package app.ads;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the server's targeting parts (name list, current targeting, profiles) and the last number
 * searched, in the SharedPreferences "calldorado.targeting".
 */
public class SearchCache {

    private static final String TAG = SearchCache.class.getSimpleName();
    private final SharedPreferences prefs;

    public SearchCache(Context context) {
        prefs = context.getSharedPreferences("calldorado.targeting", Context.MODE_PRIVATE);
    }

    /**
     * Returns null both for a missing key and for text that is not a JSON object, and logs only
     * the second case.
     */
    private JSONObject read(String key) {
        String json = prefs.getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            Logger.warn(TAG, "Unreadable " + key + ": " + e.getMessage());
            return null;
        }
    }

    private void write(String key, JSONObject json) {
        // A null object removes the key, so clearing a part leaves no stale value behind; commit
        // writes before it returns.
        if (json == null) {
            prefs.edit().remove(key).commit();
        } else {
            prefs.edit().putString(key, json.toString()).commit();
        }
    }

    /** @return the name list the server sent, null before the first one. */
    public final NameList getNameList() {
        JSONObject json = read("nameList");
        return json == null ? null : NameList.fromJson(json);
    }

    public final void setNameList(NameList nameList) {
        write("nameList", NameList.toJson(nameList));
    }

    /** @return the current targeting the server sent (its id is sent back as "taid"), or null. */
    public final CurrentTargetingParser getTargeting() {
        JSONObject json = read("targeting");
        return json == null ? null : CurrentTargetingParser.fromJson(json);
    }

    public final void setTargeting(CurrentTargetingParser targeting) {
        write("targeting", CurrentTargetingParser.toJson(targeting));
    }

    /** @return the profile stored under the name, or null. */
    public final ProfileData getProfileData(String name) {
        // Each profile has its own key; for example, "p1" is stored under "profile_p1".
        JSONObject json = read("profile_" + name);
        return json == null ? null : ProfileData.fromJson(json);
    }

    /** Stores the profile under the name; null removes it. */
    public final void setProfileData(ProfileData profileData, String name) {
        write("profile_" + name, ProfileData.toJson(profileData));
    }

    /** Keeps the last number looked up. */
    public final void cacheNumber(String number) {
        // The number is written as a plain string, not JSON, and no method of this class reads it.
        prefs.edit().putString("number", number).commit();
    }
}
