/*
 * A fixed table from a country code string to numbers, filled once when the class loads.
 */
package app.ads;

import java.util.HashMap;
import java.util.Map;

/** Numbers that are never looked up or shown on the overlay, by the SIM's mobile country code: emergency and service numbers. */
public final class MccNumberLists {

    /**
     * Lookups need an exact string key and an exactly matching number. A code not listed gives
     * null from get.
     */
    public static final Map<String, String[]> numbersByMcc = new HashMap<>();

    static {
        numbersByMcc.put("238", new String[]{"112", "114", "1813"});
        numbersByMcc.put("240", new String[]{"112", "11414", "1177"});
        numbersByMcc.put("242", new String[]{"112", "110", "113"});
        numbersByMcc.put("234", new String[]{"999", "112", "111", "101"});
        numbersByMcc.put("262", new String[]{"110", "112", "116117"});
        numbersByMcc.put("310", new String[]{"911", "411", "311"});
    }
}
