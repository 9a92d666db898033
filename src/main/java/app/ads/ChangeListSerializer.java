/*
 * The counterpart of ChangeList.fromJson: the object it builds reads back to the same version. On
 * a failure the catch only prints a trace and still returns the object.
 */
package app.ads;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes a ChangeList as the request's "changelist": {"version": n}.
 */
public final class ChangeListSerializer {

    public static JSONObject serialize(ChangeList changeList) {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("version", changeList.version);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jSONObject;
    }
}
