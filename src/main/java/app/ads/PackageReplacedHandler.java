/*
 * Runs upgrade housekeeping when any package, or this app itself, is replaced. It clears two
 * ad-network preference files, resets the XML config version to "0" once, and settles opt-in state
 * from stored preferences. For SDK version 2000 and up it migrates the legacy preference files
 * once. It then records the new SDK version and sends a fresh config request. resetSettings
 * switches every setting off and bumps the update number so the next request bundle carries them.
 * The migration helpers copy each typed value from an old preference file to its new name.
 */
package app.ads;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.calldorado.android.ClientConfig;
import com.calldorado.android.XMLAttributes;
import com.calldorado.android.ad.AdLoadingService;
import com.calldorado.data.Setting;

import java.util.ArrayList;
import java.util.Map;

public class PackageReplacedHandler extends IntentHandler {
    private static final String TAG = PackageReplacedHandler.class.getSimpleName();

    public PackageReplacedHandler(Context context) {
        super(context);
    }

    /**
     * These are the target names for migrateLegacyPreferences; each is paired with a source name
     * that has a different prefix.
     */
    private final String screenPrioKey = "ciamedia.screenPrio";
    private final String prefsName = "ciamedia";
    private final String statsPrefsName = "com.ciamedia.stats.receiver.shared_preferences";
    private final String adProfilePrefsName = "ciamedia.adProfileContainer";
    private final String targetingPrefsName = "ciamedia.targeting";
    private final String xmlPrefsName = "ciamedia.xml";

    @Override
    public final void handleIntent(Intent intent) {
        if ((intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED) ||
                intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)) && freshConfig) {
            this.intent = intent;

            //Clear FB local storage config
            SharedPreferences fbPrefs = context.getSharedPreferences("FBAdPrefs", Context.MODE_PRIVATE);

            // The file is cleared on every upgrade; the contains checks only build text.
            if (fbPrefs != null) {
                if (fbPrefs.contains("deviceIdHash")) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("FB deviceIdHash: ").append(fbPrefs.getString("deviceIdHash",
                            "Non existent"));
                }
                // commit() writes synchronously, so the clear reaches storage before the rest of
                // the upgrade work runs.
                fbPrefs.edit().clear().commit();
            }

            SharedPreferences fbFeatureConfig = context.getSharedPreferences(
                    "com.facebook.ads.FEATURE_CONFIG", Context.MODE_PRIVATE);
            if (fbFeatureConfig != null) {
                if (fbFeatureConfig.contains("adnw_enable_exoplayer")) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("FB adnw_enable_exoplayer=").append(fbFeatureConfig.getString(
                            "adnw_enable_exoplayer",
                            "Non existent"));
                }
                if (fbFeatureConfig.contains("ios_load_app_store_in_background_enabled")) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("FB ios_load_app_store_in_background_enabled=");
                    sb.append(fbFeatureConfig.getString(
                            "ios_load_app_store_in_background_enabled",
                            "Non existent"));
                }
                if (fbFeatureConfig.contains("adnw_android_video_caching_enabled")) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("FB adnw_android_video_caching_enabled=");
                    sb.append(fbFeatureConfig.getString(
                            "adnw_android_video_caching_enabled",
                            "Non existent"));
                }
                fbFeatureConfig.edit().clear().commit();
            }

            ServiceRegistry manager = ServiceRegistry.getInstance(context.getApplicationContext());
            ClientConfig conf = manager.getClientConfig();

            // Removing the dots turns the version string into an integer, so "2.1.0" becomes 210.
            // That number is compared with 2000 below and stored by setSdkVersion.
            int version = Integer.parseInt(ServiceRegistry.getSdkVersion().replaceAll("\\.", ""));
            StringBuilder sb = new StringBuilder();
            sb.append("!conf.isNewXMLLoaded() ").append(!conf.isNewXMLLoaded());
            try {
                // isNewXMLLoaded is a one-time flag, set before the work so later upgrades skip
                // it. Version "0" is written into the existing parser, or into a new empty one
                // when none exists.
                if (!conf.isNewXMLLoaded()) {
                    conf.setNewXMLLoaded();
                    XMLAttributes atts = XMLAttributes.getInstance(context);

                    XmlParser xml = atts.getXmlParser();
                    if (xml != null) {
                        xml.setVersion("0");
                        atts.saveXmlParser();
                    } else {
                        atts.setXmlParser(new XmlParser("0", ""));
                    }
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            boolean optInHasBeenShown = context.getSharedPreferences("calldorado",
                    Context.MODE_PRIVATE).getBoolean("optInHasBeenShown", false);

            SharedPreferences sp = context.getSharedPreferences("calldorado", Context.MODE_PRIVATE);

            // If opt-in was shown but no answer was stored, it is recorded as declined and
            // settings are reset. An accepted answer just hides the opt-in. A declined answer
            // resets settings. If opt-in was never shown and no bypassActionRec key exists, it is
            // marked as shown and accepted.
            if (optInHasBeenShown) {
                if (!sp.contains("cfgIsOptInAccepted")) {
                    conf.setOptInAccepted(false);
                    resetSettings();
                } else if (conf.isOptInAccepted()) {
                    conf.setShowOptIn(false);
                } else if (!conf.isOptInAccepted()) {
                    resetSettings();
                }
            } else if (!sp.contains("bypassActionRec")) {
                context.getSharedPreferences("calldorado",
                        Context.MODE_PRIVATE).edit().putBoolean("optInHasBeenShown",
                        true).commit();
                manager.getClientConfig().setOptInAccepted(true);
                manager.getClientConfig().setShowOptIn(false);
            }

            String packageName = this.getClass().getPackage().getName();
            // Migration runs once, only from SDK version 2000 up, and only when this class's
            // package name contains "ciamedia". The reload comes after the copy so it runs against
            // the migrated files.
            if (version >= 2000 && !conf.isLegacyPrefsMigrated() && packageName.contains("ciamedia")) {
                conf.setLegacyPrefsMigrated();
                migrateLegacyPreferences();
                this.manager.reload(context);
            }

            // The new version is stored and the pending-upgrade flag cleared before the config
            // request is built and sent.
            conf.setSdkVersion(version);
            conf.setUpgradePending(false);
            startCommunicationService();

            // Load type 4 also starts the ad waterfall, with "UPGRADE_INTENT" as its source.
            if (conf.getLoadType() == 4) {
                AdLoadingService.startWaterfall(context, "UPGRADE_INTENT");
            }
        } else if (nextHandler != null) {
            nextHandler.handleIntent(intent);
        }
    }

    private void migrateLegacyPreferences() {
        ArrayList<PrefsMapping> prefsMappings = new ArrayList<>();

        prefsMappings.add(new PrefsMapping("calldorado.screenPrio", screenPrioKey));
        prefsMappings.add(new PrefsMapping("calldorado", prefsName));
        prefsMappings.add(new PrefsMapping("com.calldorado.stats.receiver.shared_preferences",
                statsPrefsName));
        prefsMappings.add(new PrefsMapping("calldorado.adProfileContainer",
                adProfilePrefsName));
        prefsMappings.add(new PrefsMapping("calldorado.targeting", targetingPrefsName));
        prefsMappings.add(new PrefsMapping("calldorado.xml", xmlPrefsName));

        // Each mapping is copied in turn; a failure in one copy stops the remaining ones.
        for (PrefsMapping m : prefsMappings) {
            copyPreferences(m);
        }
    }

    private void copyPreferences(PrefsMapping mapping) {
        // getSharedPreferences creates the target file when it is missing. The source file is
        // never cleared, so the old values stay in place.
        SharedPreferences oldPrefs = context.getSharedPreferences(mapping.sourceName, Context.MODE_PRIVATE);
        SharedPreferences newPrefs = context.getSharedPreferences(mapping.targetName, Context.MODE_PRIVATE);
        Map<String, ?> oldPrefsMap = oldPrefs.getAll();
        SharedPreferences.Editor editor = newPrefs.edit();
        for (Map.Entry<String, ?> entry : oldPrefsMap.entrySet()) {
            // Only the five scalar types are copied. A string-set value matches none of these
            // branches and is dropped, and an existing key in the target is overwritten.
            if (entry.getValue().getClass().equals(Boolean.class)) {
                editor.putBoolean(entry.getKey(), (Boolean) entry.getValue());
            } else if (entry.getValue().getClass().equals(Float.class)) {
                editor.putFloat(entry.getKey(), (Float) entry.getValue());
            } else if (entry.getValue().getClass().equals(Integer.class)) {
                editor.putInt(entry.getKey(), (Integer) entry.getValue());
            } else if (entry.getValue().getClass().equals(Long.class)) {
                editor.putLong(entry.getKey(), (Long) entry.getValue());
            } else if (entry.getValue().getClass().equals(String.class)) {
                editor.putString(entry.getKey(), (String) entry.getValue());
            }

            StringBuilder sb = new StringBuilder();
            sb.append(entry.getKey()).append(": ").append(
                    entry.getValue().toString());
        }
        // A single commit writes the whole target file synchronously.
        editor.commit();
    }

    /**
     * This is an inner, non-static class, so each instance holds a reference to the enclosing
     * handler.
     */
    final class PrefsMapping {

        public String sourceName;
        public String targetName;

        public PrefsMapping(String source, String target) {
            this.targetName = target;
            this.sourceName = source;
        }
    }

    private void resetSettings() {
        ServiceRegistry service =
                ServiceRegistry.getInstance(
                        context);

        // All ten flags are false.
        Setting setting = new Setting(false, false, false, false,
                false, false, false, false, false, false);

        ClientConfig cc = service.getClientConfig();
        cc.setSetting(setting);
        // The update number is bumped by one so the request bundle sees a value different from
        // before the reset.
        cc.setSettingUpdate(cc.getSettingUpdate() + 1); //Increase the update number
    }

}
