/*
 * Exposes the server's XML theme as typed colors and sizes. The stored XmlParser JSON is loaded
 * once per application context, and a regex pulls every name="value" attribute into a map. Each
 * getter parses its entry and falls back to a fixed default when the entry is missing or does not
 * parse. setXmlParser saves a new theme and rebuilds the map, so the getters see it at once.
 */
package com.calldorado.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.ads.XmlParser;

/**
 * The theme the server sent as its "xml" section (an {@link XmlParser}), kept in the
 * SharedPreferences "calldorado.xml". Each value is an attribute of that XML named like its
 * getter without "get" (e.g. backgroundColor="#ffffff", wicHideSeconds="8", appName="..."); a
 * value the XML does not carry has a default.
 */
public class XMLAttributes {
    private static final String TAG = XMLAttributes.class.getSimpleName();
    /**
     * Matches word="value" pairs anywhere in the string without an XML parser: <theme a="1"
     * b="#fff"/> yields a→1 and b→#fff. A value ends at the first double quote, and entities are
     * kept as written.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*\"([^\"]*)\"");
    private static XMLAttributes instance;

    private final Context context;
    private final SharedPreferences prefs;
    private XmlParser xmlParser;
    /**
     * Rebuilt by readValues from xmlParser; a name that occurs twice keeps its last value.
     */
    private final HashMap<String, String> values = new HashMap<>();

    public enum WindowPosition {
        TOP(0), BOTTOM(1), CENTER(2);

        private final int value;

        WindowPosition(int value) {
            this.value = value;
        }

        public final int getValue() {
            return value;
        }
    }

    private XMLAttributes(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("calldorado.xml", Context.MODE_PRIVATE);
        String stored = prefs.getString("xml", null);
        try {
            // A stored string that does not parse leaves xmlParser null, so every getter uses its
            // default.
            xmlParser = stored == null ? null : XmlParser.fromJson(new JSONObject(stored));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        readValues();
    }

    /** One instance per application context, like ServiceRegistry. */
    public static synchronized XMLAttributes getInstance(Context context) {
        // Falls back to the given context when it has no application context.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A different application context replaces the instance, so the cached values follow the
        // context passed most recently.
        if (instance == null || instance.context != app) {
            instance = new XMLAttributes(app);
        }
        return instance;
    }

    /**
     * Cleared first, so attributes of an earlier theme don't survive in a theme that drops them.
     */
    private void readValues() {
        values.clear();
        if (xmlParser != null && xmlParser.getXml() != null) {
            Matcher m = ATTRIBUTE.matcher(xmlParser.getXml());
            while (m.find()) {
                values.put(m.group(1), m.group(2));
            }
        }
    }

    /** The stored theme, null while the server sent none. */
    public final XmlParser getXmlParser() {
        return xmlParser;
    }

    /** Stores a new theme from the server. */
    public final synchronized void setXmlParser(XmlParser parser) {
        xmlParser = parser;
        // Saves first, then re-reads: saveXmlParser writes the new object, and readValues
        // refreshes the map the getters read.
        saveXmlParser();
        readValues();
    }

    /** Saves the stored theme again, e.g. after its version was changed. */
    public final void saveXmlParser() {
        // A null parser puts null under "xml", which SharedPreferences treats as removing the key,
        // so the next construction starts without a theme.
        prefs.edit().putString("xml", xmlParser == null ? null : XmlParser.toJson(xmlParser).toString()).commit();
    }

    /** The theme's id, sent as "xlid"; "0" while none is stored. */
    public final String getXmlId() {
        return xmlParser == null ? "0" : xmlParser.getVersion();
    }

    /** Seconds the WIC stays on screen. */
    public final int getWicHideSeconds() {
        return number("wicHideSeconds", 8);
    }

    /** The host app's name: the theme's appName, else the app's label. */
    public final String getAppName() {
        String name = values.get("appName");
        // Asks the package manager on each call whenever the theme has no appName.
        return name != null ? name : String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
    }

    /** The icon the host app set for the SDK's screens; "" (at init) keeps one already set. */
    public final void setCustomIcon(Context context, String icon) {
        // An empty icon is written only while no icon is stored; a non-empty icon always
        // overwrites the stored one.
        if (!icon.isEmpty() || !prefs.contains("customIcon")) {
            prefs.edit().putString("customIcon", icon).commit();
        }
    }

    /**
     * A missing value or one that does not parse falls back to def. parseColor accepts
     * backgroundColor="blue", but "#12" throws and gives def.
     */
    private int color(String key, String def) {
        String v = values.get(key);
        try {
            return Color.parseColor(v != null ? v : def);
        } catch (IllegalArgumentException e) {
            return Color.parseColor(def);
        }
    }

    /**
     * A missing key or a non-integer value gives def. wicHideSeconds=" 12 " trims to 12, while
     * "12.5" makes getWicHideSeconds return 8.
     */
    private int number(String key, int def) {
        try {
            return values.containsKey(key) ? Integer.parseInt(values.get(key).trim()) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public final int getBackgroundColor() { return color("backgroundColor", "#FFFFFF"); }

    public final int getTitleTextColor() { return color("titleTextColor", "#212121"); }

    public final int getButtonColor() { return color("buttonColor", "#1E88E5"); }

    public final int getButtonTextColor() { return color("buttonTextColor", "#FFFFFF"); }

    public final int getRippleColor() { return color("rippleColor", "#33000000"); }

    public final int getShareIconColor() { return color("shareIconColor", "#757575"); }

    public final int getContactNameColor() { return color("contactNameColor", "#212121"); }

    public final int getContactSubtextColor() { return color("contactSubtextColor", "#757575"); }

    public final int getHighlightedTextColor() { return color("highlightedTextColor", "#D32F2F"); }

    public final int getHighlightedImageColor() { return color("highlightedImageColor", "#D32F2F"); }

    public final int getInitialsTextColor() { return color("initialsTextColor", "#FFFFFF"); }

    public final int getRatingCircleColor() { return color("ratingCircleColor", "#FFA000"); }

    public final int getRatingStarColor() { return color("ratingStarColor", "#FFA000"); }

    public final int getRatingStarEmptyColor() { return color("ratingStarEmptyColor", "#BDBDBD"); }

    /** Sizes in dp. */
    public final int getContactMinHeight() { return number("contactMinHeight", 90); }

    public final int getContactHorizontalPadding() { return number("contactHorizontalPadding", 16); }

    public final int getContactVerticalPadding() { return number("contactVerticalPadding", 10); }

    public final int getContactNameTextSize() { return number("contactNameTextSize", 20); }

    public final int getContactNumberTextSize() { return number("contactNumberTextSize", 16); }

    public final int getContactSubtextTextSize() { return number("contactSubtextTextSize", 12); }
}
