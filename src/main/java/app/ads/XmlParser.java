/*
 * Holds the server's theme section as an id and a raw XML string. fromJson builds it from JSON,
 * and toJson writes it back under the same two keys, so a round trip keeps both values. Only the
 * id can change after construction.
 */
package app.ads;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's "xml" section: {"id": "...", "xml": "<theme name=\"value\" .../>"}, the theme that
 * XMLAttributes reads. The id is sent back as "xlid"; "0" asks for a new one.
 */
public final class XmlParser {
    private String version;
    private final String xml;

    public XmlParser(String version, String xml) {
        this.version = version;
        this.xml = xml;
    }

    public final String getVersion() {
        return version;
    }

    public final void setVersion(String version) {
        this.version = version;
    }

    public final String getXml() {
        return xml;
    }

    public static XmlParser fromJson(JSONObject jSONObject) {
        // A missing key falls back to id "0" and an empty XML string.
        return new XmlParser(jSONObject.optString("id", "0"), jSONObject.optString("xml", ""));
    }

    public static JSONObject toJson(XmlParser parser) {
        // A null parser gives null instead of an empty object.
        if (parser == null) {
            return null;
        }
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("id", parser.version);
            jSONObject.put("xml", parser.xml);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jSONObject;
    }
}
