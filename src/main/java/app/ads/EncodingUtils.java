/*
 * Both directions use NO_WRAP, so the encoded text has no line breaks. decode throws
 * IllegalArgumentException on malformed Base64.
 */
package app.ads;

import android.util.Base64;

/** Base64 text for bytes carried in intents. */
public final class EncodingUtils {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
