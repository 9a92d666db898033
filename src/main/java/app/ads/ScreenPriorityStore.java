/*
 * Stores the list as one JSON string under "screenPriority" and parses it again on every read, so
 * each call returns a new parser object.
 */
package app.ads;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the server's screen priority list in the SharedPreferences "calldorado.screenPrio".
 */
public class ScreenPriorityStore {

    private static final String TAG = ScreenPriorityStore.class.getSimpleName();
    private final SharedPreferences prefs;

    public ScreenPriorityStore(Context context) {
        prefs = context.getSharedPreferences("calldorado.screenPrio", Context.MODE_PRIVATE);
    }

    /** @return the stored list, or null. */
    public final ScreenPriorityParser getScreenPriority() {
        String json = prefs.getString("screenPriority", null);
        if (json == null) {
            return null;
        }
        try {
            return ScreenPriorityParser.fromJson(new JSONObject(json));
        } catch (JSONException e) {
            Logger.warn(TAG, "Unreadable screen priority: " + e.getMessage());
            return null;
        }
    }

    public final void setScreenPriority(ScreenPriorityParser parser) {
        // commit writes synchronously, so the list is on disk once this returns.
        prefs.edit().putString("screenPriority", ScreenPriorityParser.toJson(parser).toString()).commit();
    }

    /** @return the id of the stored list ("spid"), "0" when none is stored. */
    public final String getScreenPriorityId() {
        ScreenPriorityParser parser = getScreenPriority();
        return parser == null ? "0" : parser.getId();
    }
}
