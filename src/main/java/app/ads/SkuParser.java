/*
 * fromJson ignores its argument and always returns a new, empty parser.
 */
package app.ads;

import org.json.JSONObject;

/**
 * The server's "sku" section. No part of the client reads it, so it is parsed and not kept.
 */
public final class SkuParser {

    public static SkuParser fromJson(JSONObject jSONObject) {
        return new SkuParser();
    }
}
