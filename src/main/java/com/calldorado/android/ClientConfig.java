/*
 * Wraps the "calldorado" SharedPreferences as typed getters and setters. Simple values are stored
 * directly. Parser objects, searches and settings are stored as JSON strings and rebuilt on every
 * read, so each getter returns a new object. applyConfig writes the server's config keys in one
 * commit, and the getters then read those values. Every setter commits synchronously. The
 * constructor also makes sure a random device id exists and copies it into a static field that
 * getDeviceId reads.
 */
package com.calldorado.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.calldorado.data.Search;
import com.calldorado.data.Setting;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import app.ads.ChangeList;
import app.ads.ClientSettings;
import app.ads.ConfigParser;
import app.ads.ContactManualParser;
import app.ads.Endpoint;
import app.ads.FollowUpParser;
import app.ads.PackageInfoParser;
import app.ads.ServerAddressParser;

/**
 * The client's settings and what the server sent, kept in the SharedPreferences "calldorado".
 * Every getter returns what its setter (or the server's config, see {@link ConfigParser}) stored,
 * a default otherwise.
 */
public class ClientConfig {
    private static final String TAG = ClientConfig.class.getSimpleName();
    /**
     * Static and set by every constructor, so getDeviceId returns null until a ClientConfig has
     * been created in this process.
     */
    private static String deviceId;
    private final SharedPreferences prefs;

    public ClientConfig(Context context) {
        prefs = context.getSharedPreferences("calldorado", Context.MODE_PRIVATE);
        // Generated only once per installation; later constructions find the key and keep the same
        // UUID.
        if (!prefs.contains("diid")) {
            prefs.edit().putString("diid", UUID.randomUUID().toString()).commit();
        }
        deviceId = prefs.getString("diid", null);
    }

    /** The id of this installation, sent as "diid" until the server gave a clid. */
    public static String getDeviceId() {
        return deviceId;
    }

    /** The setting update number that means "nothing changed since the server has it". */
    public static int getUnchangedSettingUpdate() {
        return 0;
    }

    /**
     * Shared writer for the setters. Null removes the key, so the getter falls back to its
     * default. Boolean, Integer and Long keep their types, and anything else, such as a JSONObject
     * or JSONArray, is stored through toString.
     */
    private void put(String key, Object value) {
        SharedPreferences.Editor e = prefs.edit();
        if (value == null) e.remove(key);
        else if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) e.putInt(key, (Integer) value);
        else if (value instanceof Long) e.putLong(key, (Long) value);
        else e.putString(key, value.toString());
        e.commit();
    }

    /**
     * Both a missing key and a value that does not parse give null, which callers treat as nothing
     * stored.
     */
    private JSONObject json(String key) {
        String s = prefs.getString(key, null);
        try {
            return s == null ? null : new JSONObject(s);
        } catch (JSONException e) {
            return null;
        }
    }

    /** Applies the server's config section: every value it carries replaces the stored one. */
    public final void applyConfig(ConfigParser config) {
        // Puts all present keys in one editor and one commit, so they are applied together. Keys
        // absent from the server's values keep their stored value. Which key list a key is in
        // decides whether it is stored as a string, an int or a boolean.
        SharedPreferences.Editor e = prefs.edit();
        JSONObject j = config.getValues();
        for (String key : ConfigParser.STRING_KEYS) {
            if (j.has(key)) e.putString(key, j.optString(key));
        }
        for (String key : ConfigParser.INT_KEYS) {
            if (j.has(key)) e.putInt(key, j.optInt(key));
        }
        for (String key : ConfigParser.BOOLEAN_KEYS) {
            if (j.has(key)) e.putBoolean(key, j.optBoolean(key));
        }
        // Stored as a long, which getMinCallDurationMs reads.
        if (j.has("minCallDuration")) e.putLong("minCallDuration", j.optLong("minCallDuration"));
        // Kept as the array's JSON text for list(). A value that is not an array gives a null from
        // optJSONArray, which is stored as the string "null". That string then fails to parse, so
        // getAutoBlockNumbers returns an empty list.
        if (j.has("autoBlock")) e.putString("autoBlock", String.valueOf(j.optJSONArray("autoBlock")));
        // Stamped on every apply, even one that carries no known key.
        e.putLong("configDate", System.currentTimeMillis());
        e.commit();
    }

    /** When the last config was applied; the epoch while none was. */
    public final Date getConfigDate() {
        return new Date(prefs.getLong("configDate", 0L));
    }

    /** The client id: "0" until the server gave one. */
    public final String getClid() {
        // CalldoradoEventsManager checks for the "0" default to fall back to getTempClid.
        return prefs.getString("clid", "0");
    }

    /** The temporary id sent as clid until the server gave one. */
    public final synchronized String getTempClid() {
        // Created lazily and saved on first use, so the same temporary id is sent until a real
        // clid arrives. Synchronized, so two first callers on this instance can't create two ids.
        String id = prefs.getString("tempClid", null);
        if (id == null) {
            id = "bx-" + UUID.randomUUID().toString();
            put("tempClid", id);
        }
        return id;
    }

    public final void setServerAddress(ServerAddressParser parser) {
        put("serverAddress", ServerAddressParser.toJson(parser));
    }

    /** The server addresses; with none stored, id "0" and the default host. */
    public final ServerAddressParser getServerAddress() {
        // When nothing is stored or the stored text does not parse, a one-host list with
        // Endpoint.INF is returned, so callers that index host 0 find one.
        JSONObject j = json("serverAddress");
        if (j == null) {
            ArrayList<String> hosts = new ArrayList<>();
            hosts.add(Endpoint.INF.toString());
            return new ServerAddressParser("0", hosts);
        }
        return ServerAddressParser.fromJson(j);
    }

    /** Index in getServerAddress() of the host used last. */
    public final int getServerIndex() {
        // Defaults to 0, the first host, which the default address list also has.
        return prefs.getInt("serverIndex", 0);
    }

    public final void setServerIndex(int index) {
        put("serverIndex", index);
    }

    public final void setPackageInfo(PackageInfoParser parser) {
        put("packageInfo", PackageInfoParser.toJson(parser));
    }

    public final PackageInfoParser getPackageInfo() {
        JSONObject j = json("packageInfo");
        // Null when nothing is stored, unlike getFollowUp.
        return j == null ? null : PackageInfoParser.fromJson(j);
    }

    public final void setFollowUp(FollowUpParser parser) {
        put("followUp", FollowUpParser.toJson(parser));
    }

    public final FollowUpParser getFollowUp() {
        JSONObject j = json("followUp");
        // Never null: with nothing stored, the parser is built from an empty JSON object.
        return FollowUpParser.fromJson(j == null ? new JSONObject() : j);
    }

    public final ChangeList getChangeList() {
        JSONObject j = json("changeList");
        return j == null ? null : ChangeList.fromJson(j);
    }

    /** The change-list version the server has. */
    public final int getChangelistVersion() {
        return prefs.getInt("changelistVersion", 0);
    }

    /** The contact-manual numbers; null while the server sent none. */
    public final void setContactManual(ContactManualParser parser) {
        // A null parser removes the key, so getContactManual returns null again.
        put("contactManual", parser == null ? null : new JSONArray(parser.getNumbers()));
    }

    public final ClientSettings getContactManual() {
        List<String> numbers = list("contactManual");
        return numbers == null ? null : new ClientSettings(numbers);
    }

    public final List<String> getAutoBlockNumbers() {
        List<String> numbers = list("autoBlock");
        // Never null: a missing key gives an empty list.
        return numbers == null ? new ArrayList<String>() : numbers;
    }

    /**
     * Returns null only when the key is missing. A value that fails to parse gives the entries
     * read before the failure, which may be an empty list.
     */
    private List<String> list(String key) {
        String s = prefs.getString(key, null);
        if (s == null) return null;
        ArrayList<String> numbers = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(s);
            for (int i = 0; i < array.length(); i++) numbers.add(array.getString(i));
        } catch (JSONException e) {
            // Parse errors are only printed; the list built so far is still returned.
            e.printStackTrace();
        }
        return numbers;
    }

    /** The server's answer to the last search. */
    public final void setServerSearch(Search search) {
        // Whatever Search.toJson returns goes through put, so a null result removes the key.
        put("serverSearch", Search.toJson(search));
    }

    public final Search getServerSearch() {
        JSONObject j = json("serverSearch");
        return j == null ? null : Search.fromJson(j);
    }

    /** The last search in the phone's contacts. */
    public final void setContactSearch(Search search) {
        put("contactSearch", Search.toJson(search));
    }

    public final Search getContactSearch() {
        JSONObject j = json("contactSearch");
        return j == null ? null : Search.fromJson(j);
    }

    public final void setSetting(Setting setting) {
        put("setting", Setting.toJson(setting));
    }

    public final Setting getSetting() {
        JSONObject j = json("setting");
        // With no stored setting, the first nine flags are true and the last is false.
        return j == null ? new Setting(true, true, true, true, true, true, true, true, true, false) : Setting.fromJson(j);
    }

    /** The setting update number, above getUnchangedSettingUpdate() while the server lacks the current setting. */
    public final int getSettingUpdate() {
        // Defaults to the unchanged marker 0, so a fresh install reports no pending setting.
        return prefs.getInt("settingUpdate", getUnchangedSettingUpdate());
    }

    public final void setSettingUpdate(int updateNumber) {
        put("settingUpdate", updateNumber);
    }

    public final void setAccountId(String accountId) {
        put("accountId", accountId);
    }

    public final String getAccountId() {
        return prefs.getString("accountId", null);
    }

    public final void setAppId(String appId) {
        put("appId", appId);
    }

    public final String getAppId() {
        return prefs.getString("appId", null);
    }

    public final void setSdkVersion(int sdkVersion) {
        put("sdkVersion", sdkVersion);
    }

    /** This app's package; broadcasts meant for the host app go there. */
    public final void setPackageName(String packageName) {
        put("packageName", packageName);
    }

    public final String getPackageName() {
        return prefs.getString("packageName", null);
    }

    /** Whether the user accepted the opt-in. */
    public final void setOptInAccepted(boolean accepted) {
        put("cfgIsOptInAccepted", accepted);
    }

    public final boolean isOptInAccepted() {
        return prefs.getBoolean("cfgIsOptInAccepted", false);
    }

    public final void setShowOptIn(boolean show) {
        put("cfgShowOptIn", show);
    }

    /** Set while a manual search bypasses the call flow. */
    public final void setManualSearchBypass(boolean bypass) {
        put("bypassActionRec", bypass);
    }

    public final void setUpgradePending(boolean pending) {
        put("cfgUpgradePending", pending);
    }

    public final void setBannerState(boolean bannerState) {
        put("cfgBannerState", bannerState);
    }

    public final boolean isNewXMLLoaded() {
        return prefs.getBoolean("newXmlLoaded", false);
    }

    public final void setNewXMLLoaded() {
        put("newXmlLoaded", true);
    }

    public final boolean isLegacyPrefsMigrated() {
        return prefs.getBoolean("legacyPrefsMigrated", false);
    }

    public final void setLegacyPrefsMigrated() {
        put("legacyPrefsMigrated", true);
    }

    /** This app's rank among the SDK apps on the device; 1 = first. */
    public final void setScreenPriority(int priority) {
        put("screenPriority", priority);
    }

    /**
     * Defaults to 1, so an app with no stored rank counts as first.
     */
    public final int getScreenPriority() {
        return prefs.getInt("screenPriority", 1);
    }

    /** Whether the host app is told of the first declined call from a foreign number. */
    public final boolean isFirstDeclinedForeign() {
        return prefs.getBoolean("firstDeclinedForeign", false);
    }

    public final void clearFirstDeclinedForeign() {
        put("firstDeclinedForeign", false);
    }

    /** Seconds to wait before the missed-call screen; -1 shows none. */
    public final int getMissedCallDelay() {
        // 0 when unset, meaning no wait.
        return prefs.getInt("missedCallDelay", 0);
    }

    public final void setMissedCallDelay(int seconds) {
        put("missedCallDelay", seconds);
    }

    /** Seconds a call must last before its phone-call event is recorded. */
    public final int getEventDelay() {
        return prefs.getInt("eventDelay", 0);
    }

    public final long getMinCallDurationMs() {
        return prefs.getLong("minCallDuration", 0L);
    }

    /** False for a premium client. */
    public final boolean isShowAds() {
        // Defaults to true, so ads show until the config stores false.
        return prefs.getBoolean("showAds", true);
    }

    public final String getRseq() {
        return prefs.getString("rseq", "0");
    }

    /** True while the server keeps this client from asking for its config. */
    public final boolean isDisabled() {
        return prefs.getBoolean("disabled", false);
    }

    public final boolean isAddt() {
        return prefs.getBoolean("addt", false);
    }

    public final String getSuid() {
        return prefs.getString("suid", "0");
    }

    public final boolean isTenjin() {
        return prefs.getBoolean("tenjin", false);
    }

    public final int getLoadType() {
        return prefs.getInt("loadType", 0);
    }

    public final String getAdUnitId() {
        return prefs.getString("adUnitId", "");
    }

    public final String getProfileOrder() {
        return prefs.getString("profileOrder", "");
    }

    /** Seconds the WIC stays; 0 = the theme's value (XMLAttributes.getWicHideSeconds()). */
    public final int getWicHideDelay() {
        return prefs.getInt("wicHideDelay", 0);
    }

    public final boolean isForceNoFill() {
        return prefs.getBoolean("forceNoFill", false);
    }

    public final void setForceNoFill(boolean forceNoFill) {
        put("forceNoFill", forceNoFill);
    }

    public final long getDebugAdTimeout() {
        return prefs.getLong("debugAdTimeout", 0L);
    }

    /**
     * A null Long removes the key through put, so getDebugAdTimeout returns 0 again.
     */
    public final void setDebugAdTimeout(Long seconds) {
        put("debugAdTimeout", seconds);
    }

    public final long getAftercallCreatedAt() {
        return prefs.getLong("aftercallCreatedAt", 0L);
    }

    public final void setAftercallCreatedAt(long time) {
        put("aftercallCreatedAt", time);
    }

    /** The WIC's place chosen by the host app, an XMLAttributes.WindowPosition value. */
    public final int getWindowPosition() {
        // Unset, the window sits at TOP, stored value 0.
        return prefs.getInt("wicPosition", XMLAttributes.WindowPosition.TOP.getValue());
    }

    public final void setWindowPosition(int position) {
        put("wicPosition", position);
    }

    public final int getWindowY() {
        return prefs.getInt("wicY", 0);
    }

    public final void setWicPosition(int y) {
        put("wicY", y);
    }

    public final int getLockscreenWindowY() {
        return prefs.getInt("wicLockscreenY", 0);
    }

    public final void setWicLockscreenPosition(int y) {
        put("wicLockscreenY", y);
    }

    /** True once the user moved the WIC: its stored y is then used. */
    public final boolean isCfgWindowLastLocationSetFromWIC() {
        // Only setWicPositionMoved changes this flag, apart from the y values, so a stored y of 0
        // is still used once the flag is true.
        return prefs.getBoolean("wicMoved", false);
    }

    public final void setWicPositionMoved(boolean moved) {
        put("wicMoved", moved);
    }
}
