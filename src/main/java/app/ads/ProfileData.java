/*
 * Converts a profile to and from JSON by reflection over its public String fields, so a field
 * added to the class is read and written with no other change. The JSON key is always the Java
 * field name.
 */
package app.ads;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the server knows about the user for ad targeting, one profile per name ("p1", "p2", ...,
 * and the merged "allInOne"). Stored as JSON whose keys are the field names; absent keys stay null.
 */
public final class ProfileData {

    public String name;
    public String email;
    public String phone;
    public String street;
    public String zipCode;
    public String maritalStatus;
    public String age;
    public String relationship;
    public String parentAge;
    public String gender;
    public String city;
    public String county;
    public String state;
    public String country;
    public String income;
    public String education;
    public String occupation;
    public String employer;
    public String website;
    /** "yyyy-MM-dd" */
    public String birthday;
    /** Comma-separated. */
    public String keywords;

    public static ProfileData fromJson(JSONObject jSONObject) {
        ProfileData profileData = new ProfileData();
        // The single try wraps the whole loop, so an exception stops the filling of every field
        // after it.
        try {
            for (Field field : ProfileData.class.getFields()) {
                // An explicit JSON null is skipped just like a missing key.
                if (jSONObject.has(field.getName()) && !jSONObject.isNull(field.getName())) {
                    field.set(profileData, jSONObject.getString(field.getName()));
                }
            }
        } catch (IllegalAccessException | JSONException e) {
            e.printStackTrace();
        }
        return profileData;
    }

    public static JSONObject toJson(ProfileData profileData) {
        if (profileData == null) {
            return null;
        }
        JSONObject jSONObject = new JSONObject();
        try {
            for (Field field : ProfileData.class.getFields()) {
                // In org.json, put with a null value drops the key, so unset fields are left out
                // rather than written as JSON null, and fromJson reads them back as null.
                jSONObject.put(field.getName(), field.get(profileData));
            }
        } catch (IllegalAccessException | JSONException e) {
            e.printStackTrace();
        }
        return jSONObject;
    }
}
