/*
 * Builds the JSON bodies sent to the server, one carrying request parameters and one a phone
 * lookup, and splits the server's reply into typed objects. parseCommands reads the "command"
 * object and puts the parsed "config" section first in the result. It then walks every key in
 * "command" and hands each known section to its own parser. The caller gets back a mixed list that
 * it must sort out by type.
 */
package app.ads;

import com.calldorado.data.Search;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CommandParser {
    private final static String TAG = CommandParser.class.getSimpleName();

    /**
     * Copies each argument under its short key; the keys differ from the parameter names in
     * places, e.g. packageId goes under "pkid" and packageName under "package". With org.json, a
     * null String or Boolean value removes the key instead of storing null, so missing values are
     * simply absent.
     */
    public static JSONObject buildRequestJson(String name, String packageId, String fuid, String diid, String acid, String bnid, String apid, String suid, String clid, String mcc, String mnc, String adid, String bpid, String spid, String said, String taid, String packageName, Boolean addt, String reid, int flag, boolean premium, String am, String av, String xlid, String sdks, boolean tunnel, boolean tenjin) throws JSONException {
        JSONObject jSONObject = new JSONObject();
        jSONObject.put("name", name);
        jSONObject.put("pkid", packageId);
        jSONObject.put("diid", diid);
        jSONObject.put("acid", acid);
        jSONObject.put("suid", suid);
        jSONObject.put("said", said);
        jSONObject.put("bnid", bnid);
        jSONObject.put("apid", apid);
        jSONObject.put("fuid", fuid);
        jSONObject.put("clid", clid);
        jSONObject.put("mcc", mcc);
        jSONObject.put("mnc", mnc);
        jSONObject.put("taid", taid);
        jSONObject.put("adid", adid);
        jSONObject.put("package", packageName);
        jSONObject.put("am", am);
        jSONObject.put("av", av);
        jSONObject.put("bpid", bpid);
        jSONObject.put("spid", spid);
        jSONObject.put("addt", addt);
        jSONObject.put("reid", reid);
        jSONObject.put("xlid", xlid);
        jSONObject.put("flag", flag);
        jSONObject.put("premium", premium);
        jSONObject.put("sdks", sdks);
        jSONObject.put("tunnel", tunnel);
        jSONObject.put("tenjin", tenjin);
        return jSONObject;
    }

    /**
     * The two flags are written as the string "true", and only when set; when false the key is
     * absent rather than false.
     */
    public static JSONObject buildPhoneJson(String phone, boolean alternative, boolean manual) throws JSONException {
        JSONObject jSONObject = new JSONObject();
        jSONObject.put("phone", phone);
        if (alternative) {
            jSONObject.put("alternative", "true");
        }
        if (manual) {
            jSONObject.put("manual", "true");
        }
        return jSONObject;
    }

    /**
     * Throws JSONException if the reply is not JSON, if it lacks a "command" object holding a
     * "config" object, or if any key under "command" maps to a non-object.
     */
    public static ArrayList<Object> parseCommands(String answer) throws JSONException {
        ArrayList<Object> arrayList = new ArrayList<>();
        JSONObject jSONObject = new JSONObject(answer);
        Iterator<String> keys = jSONObject.getJSONObject("command").keys();
        arrayList.add(ConfigParser.fromJson(jSONObject.getJSONObject("command").getJSONObject("config")));
        while (keys.hasNext()) {
            String key = keys.next();
            // The "config" key also passes through this loop but matches no branch, so config
            // appears only once, at index 0; unknown keys are skipped the same way.
            JSONObject section = jSONObject.getJSONObject("command").getJSONObject(key);
            if (key.equals("search")) {
                arrayList.add(Search.fromJson(section));
            } else if (key.equals("server-address")) {
                arrayList.add(ServerAddressParser.fromJson(section));
            } else if (key.equals("sku")) {
                arrayList.add(SkuParser.fromJson(section));
            } else if (key.equals("targeting-namelist")) {
                arrayList.add(NameList.fromJson(section));
            } else if (key.equals("banner-priority")) {
                arrayList.add(AdProfileList.fromJson(section));
                arrayList.add(AdZoneList.fromJson(section));
            } else if (key.equals("targeting-current")) {
                arrayList.add(CurrentTargetingParser.fromJson(section));
            } else if (key.equals("targeting-historic")) {
                arrayList.add(HistoricTargetingParser.fromJson(section));
            } else if (key.equals("reengage")) {
                arrayList.add(ReengageParser.fromJson(section));
            } else if (key.equals("xml")) {
                arrayList.add(XmlParser.fromJson(section));
            } else if (key.equals("package-info")) {
                arrayList.add(PackageInfoParser.fromJson(section));
            } else if (key.equals("screen-priority")) {
                arrayList.add(ScreenPriorityParser.fromJson(section));
            } else if (key.equals("contact-manual")) {
                arrayList.add(ContactManualParser.fromJson(section));
            } else if (key.equals("follow-up")) {
                arrayList.add(FollowUpParser.fromJson(section));
            }
        }
        return arrayList;
    }
}
