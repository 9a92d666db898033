/*
 * Reads the numbers array into a list of strings. An absent or non-array "numbers" leaves the list
 * empty, and getNumbers returns the parser's own list.
 */
package app.ads;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The server's "contact-manual" section: {"numbers": ["...", ...]}, the numbers the client keeps
 * as its contact-manual list (ClientConfig.getContactManual()).
 */
public final class ContactManualParser {

    private ArrayList<String> numbers = new ArrayList<>();

    public final ArrayList<String> getNumbers() {
        return numbers;
    }

    public static ContactManualParser fromJson(JSONObject jSONObject) {
        ContactManualParser parser = new ContactManualParser();
        JSONArray array = jSONObject.optJSONArray("numbers");
        for (int i = 0; array != null && i < array.length(); i++) {
            // Each element is kept as text in its order, and a non-string element becomes its
            // string form. No number is normalized here.
            parser.numbers.add(array.optString(i));
        }
        return parser;
    }
}
