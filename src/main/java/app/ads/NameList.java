/*
 * Serializable list of TargetingName entries, converted to and from a JSON object that holds a
 * "namelist" array.
 */
package app.ads;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NameList implements Serializable {

    private ArrayList<TargetingName> names = new ArrayList<>();

    public final ArrayList<TargetingName> getNames() {
        return this.names;
    }

    /**
     * Never throws: if "namelist" is missing or an element is not an object, parsing stops and the
     * entries read so far are kept, so a bad reply yields an empty or partial list.
     */
    public static NameList fromJson(JSONObject jSONObject) {
        NameList nameList = new NameList();
        try {
            JSONArray jSONArray = jSONObject.getJSONArray("namelist");
            for (int i = 0; i < jSONArray.length(); i++) {
                nameList.names.add(TargetingName.fromJson(jSONArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
        }
        return nameList;
    }

    /**
     * Returns null for null input; each entry goes through TargetingName.toJson, so fromJson can
     * read the result back.
     */
    public static JSONObject toJson(NameList nameList) {
        if (nameList == null) {
        	return null;
        }
        JSONObject jSONObject = new JSONObject();
        JSONArray jSONArray = new JSONArray();
        for (TargetingName targetingName : nameList.names) {
            jSONArray.put(TargetingName.toJson(targetingName));
        }
        try {
            jSONObject.put("namelist", jSONArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jSONObject;
    }
}
