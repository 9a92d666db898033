/*
 * A plain holder whose public fields are written into a JSON object for the request; the nested
 * setting is serialised by Setting.toJson.
 */
package app.ads;

import com.calldorado.data.Setting;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's settings as the request's "setting": {"updateNumber": n, "clid": "...", "changed":
 * true, "setting": {Setting}}, sent while the update number differs from the one the server has.
 */
public final class SettingRequest {

    public int updateNumber;
    public String clid;
    public boolean changed;
    public Setting setting;

    public static JSONObject toJson(SettingRequest settingRequest) {
        JSONObject jSONObject = new JSONObject();
        try {
            // A JSONException stops the remaining puts, so the returned object can be only partly
            // filled.
            jSONObject.put("updateNumber", settingRequest.updateNumber);
            jSONObject.put("clid", settingRequest.clid);
            jSONObject.put("changed", settingRequest.changed);
            jSONObject.put("setting", Setting.toJson(settingRequest.setting));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jSONObject;
    }
}
