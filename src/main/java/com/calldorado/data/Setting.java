package com.calldorado.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Which screens the user allows: the WIC for unknown callers (a) and contacts (b), the screen
 * after an unanswered outgoing call to an unknown number (c) or a contact (d), after a missed
 * call from an unknown number (e) or a contact (f), after a completed call with an unknown number
 * (g) or a contact (h), the no-result screen (i); k switches the SDK off.
 */
public class Setting {
    private static final String[] KEYS = {"wicUnknown", "wicContacts", "redialUnknown", "redialContacts",
            "missedUnknown", "missedContacts", "completedUnknown", "completedContacts", "noResult", "kill"};
    private final boolean[] flags;

    public Setting(boolean a, boolean b, boolean c, boolean d, boolean e, boolean f, boolean g,
                   boolean h, boolean i, boolean k) {
        flags = new boolean[]{a, b, c, d, e, f, g, h, i, k};
    }

    public final boolean a() { return flags[0]; }

    public final boolean b() { return flags[1]; }

    public final boolean c() { return flags[2]; }

    public final boolean d() { return flags[3]; }

    public final boolean e() { return flags[4]; }

    public final boolean f() { return flags[5]; }

    public final boolean g() { return flags[6]; }

    public final boolean h() { return flags[7]; }

    public final boolean i() { return flags[8]; }

    public final boolean k() { return flags[9]; }

    public static Setting fromJson(JSONObject jSONObject) {
        boolean[] v = new boolean[10];
        for (int n = 0; n < 10; n++) {
            v[n] = jSONObject.optBoolean(KEYS[n], n != 9);
        }
        return new Setting(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9]);
    }

    public static JSONObject toJson(Setting setting) {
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
