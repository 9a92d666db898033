/*
 * Serializable targeting entry holding a name, version, type, a targeting key and value, and a
 * list of data strings. It is read from and written to a JSON object that uses "targeting_key" and
 * "targeting_value" for the pair and plain names for the rest.
 */
package app.ads;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TargetingName implements Serializable {

    private String name = null;
    private String version = null;
    private String type = null;
    private String targetingKey = null;
    private String targetingValue = null;
    /**
     * Never null; fromJson appends to it and toJson copies it into a new array.
     */
    private List<String> data = new ArrayList<>();


    public final String getTargetingKey() {
        return this.targetingKey;
    }

    public final String getTargetingValue() {
        return this.targetingValue;
    }

    /**
     * Returns the live list, so changes made by the caller show up in later toJson output.
     */
    public final List<String> getData() {
        return this.data;
    }

    public final String getName() {
        return this.name;
    }

    public final String getVersion() {
        return this.version;
    }

    public final String getType() {
        return this.type;
    }

    /**
     * Each field is read in its own try, so a missing key leaves only that field null (or data
     * empty) and never stops the rest from being read.
     */
    protected static TargetingName fromJson(JSONObject jSONObject) {
        TargetingName targetingName = new TargetingName();
        try {
            targetingName.name = jSONObject.getString("name");
        } catch (JSONException e) {
        }
        try {
            targetingName.targetingKey = jSONObject.getString("targeting_key");
        } catch (JSONException e) {
        }
        try {
            targetingName.targetingValue = jSONObject.getString("targeting_value");
        } catch (JSONException e) {
        }
        try {
            JSONArray jSONArray = jSONObject.getJSONArray("data");
            int i = 0;
            // isNull is true both for a JSON null and for an index past the end, so reading stops
            // at the first null: ["a","b",null,"c"] gives [a, b].
            while (!jSONArray.isNull(i)) {
                targetingName.data.add(jSONArray.getString(i));
                i++;
            }
        } catch (JSONException e) {
        }
        try {
            targetingName.version = jSONObject.getString("version");
        } catch (JSONException e) {
        }
        try {
            targetingName.type = jSONObject.getString("type");
        } catch (JSONException e) {
        }
        return targetingName;
    }

    /**
     * Returns null for null input. With org.json, putting a null value removes the key, so null
     * fields are left out, while "data" is always written, as an empty array when the list is
     * empty.
     */
    public static JSONObject toJson(TargetingName targetingName) {
        if (targetingName == null) {
        	return null;
        }
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("name", targetingName.name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jSONObject.put("targeting_key", targetingName.targetingKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jSONObject.put("targeting_value", targetingName.targetingValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONArray jSONArray = new JSONArray();
        for (String item : targetingName.data) {
            jSONArray.put(item);
        }
        try {
            jSONObject.put("data", jSONArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jSONObject.put("version", targetingName.version);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jSONObject.put("type", targetingName.type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jSONObject;
    }
}
