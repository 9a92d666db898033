/*
 * Carries only a version number. fromJson reads it with optInt, so a missing or unparsable
 * "version" gives 0.
 */
package app.ads;

import org.json.JSONObject;

/**
 * The client's list of local changes (ClientConfig.getChangeList()), sent as "changelist" while its
 * version differs from the version last sent.
 */
public final class ChangeList {

    public int version;

    public static ChangeList fromJson(JSONObject jSONObject) {
        ChangeList changeList = new ChangeList();
        changeList.version = jSONObject.optInt("version");
        return changeList;
    }
}
