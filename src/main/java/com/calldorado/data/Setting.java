/*
 * Keeps ten on/off flags in one array whose order matches KEYS, the constructor's parameters and
 * the getter indices. fromJson and toJson convert the flags to and from a flat JSON object of
 * booleans under those keys. fromJson fills every missing key with true except "kill", which
 * defaults to false. An empty object therefore yields every screen allowed and the switch off.
 */
package com.calldorado.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Which screens the user allows: the WIC for unknown callers and contacts, the screen after an
 * unanswered outgoing call to an unknown number or a contact (redial), after a missed call from
 * an unknown number or a contact, after a completed call with an unknown number or a contact, the
 * no-result screen; the kill switch turns the SDK off.
 */
public class Setting {
    /**
     * Position n here, flags[n] and the nth constructor parameter must stay aligned; reordering
     * one without the others would swap settings read from stored JSON.
     */
    private static final String[] KEYS = {"wicUnknown", "wicContacts", "redialUnknown", "redialContacts",
            "missedUnknown", "missedContacts", "completedUnknown", "completedContacts", "noResult", "kill"};
    private final boolean[] flags;

    public Setting(boolean wicUnknown, boolean wicContacts, boolean redialUnknown, boolean redialContacts,
                   boolean missedUnknown, boolean missedContacts, boolean completedUnknown,
                   boolean completedContacts, boolean noResult, boolean kill) {
        flags = new boolean[]{wicUnknown, wicContacts, redialUnknown, redialContacts, missedUnknown,
                missedContacts, completedUnknown, completedContacts, noResult, kill};
    }

    public final boolean isWicUnknownEnabled() { return flags[0]; }

    public final boolean isWicContactsEnabled() { return flags[1]; }

    public final boolean isRedialUnknownEnabled() { return flags[2]; }

    public final boolean isRedialContactsEnabled() { return flags[3]; }

    public final boolean isMissedUnknownEnabled() { return flags[4]; }

    public final boolean isMissedContactsEnabled() { return flags[5]; }

    public final boolean isCompletedUnknownEnabled() { return flags[6]; }

    public final boolean isCompletedContactsEnabled() { return flags[7]; }

    public final boolean isNoResultEnabled() { return flags[8]; }

    public final boolean isKillSwitchOn() { return flags[9]; }

    public static Setting fromJson(JSONObject jSONObject) {
        boolean[] v = new boolean[10];
        for (int n = 0; n < 10; n++) {
            // n != 9 is false only for "kill", the last key, so only that flag defaults to off
            // when absent.
            v[n] = jSONObject.optBoolean(KEYS[n], n != 9);
        }
        return new Setting(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9]);
    }

    public static JSONObject toJson(Setting setting) {
        // A null setting gives null, not an empty object.
        if (setting == null) {
            return null;
        }
        JSONObject jSONObject = new JSONObject();
        try {
            for (int n = 0; n < 10; n++) {
                jSONObject.put(KEYS[n], setting.flags[n]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jSONObject;
    }
}
