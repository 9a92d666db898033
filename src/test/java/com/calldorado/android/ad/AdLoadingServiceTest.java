/*
 * Drives AdLoadingService through the SDK's own entry points after storing a server answer's
 * config, profiles and zones. The entry points are phone-state and package-replaced broadcasts
 * through SdkReceiver, an accepted manual search, and direct startWaterfall calls. Each test then
 * checks what every waterfall left in the service's ad queue and in the stats preferences. serve
 * stores the answer, send or startWaterfall record a service start, and run replays the recorded
 * starts against one service instance and drains the main looper. queued or pollAd then inspect
 * the result. The fields service and startId live for a whole test, so later waterfalls reuse the
 * same instance and start ids keep counting.
 */
package com.calldorado.android.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import app.ads.AdProfileList;
import app.ads.AdResult;
import app.ads.AdResult.LoadTrigger;
import app.ads.AdZoneList;
import app.ads.BannerStorage;
import app.ads.CommandParser;
import app.ads.ConfigParser;
import app.ads.LocationHelper;
import app.ads.ManualSearchController;
import app.ads.ProfileData;
import app.ads.ProfileHelper;
import app.ads.SdkReceiver;
import app.ads.SearchCache;
import app.ads.ServerAddressParser;
import app.ads.ServiceRegistry;

import com.calldorado.android.ClientConfig;
import com.calldorado.android.ad.adaptor.FlurryLoader;
import com.calldorado.manual_search.CDOSearchProcessListener;
import com.flurry.android.ads.FlurryGender;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Waterfalls as the SDK's code starts them, with the zones and profiles the server sent. */
@RunWith(RobolectricTestRunner.class)
public class AdLoadingServiceTest {
    /** LocationHelper.getCallLabel(2), and its label for any other call type. */
    private static final String CALL_ZONE = "completed_in_phonebook_business_bottom";
    /**
     * The zone that every non-call trigger in these tests loads (search, upgrade, and
     * startWaterfall without a call type). The tests give it profiles other than CALL_ZONE's, so a
     * fill's profile name shows which zone was used.
     */
    private static final String OTHER_ZONE = "missed_not_in_phonebook_unknown_bottom";
    /**
     * A JSON fragment pasted inside a profile object to give it an API key; the profiles built
     * without it (nokey) are the ones the tests expect to fail.
     */
    private static final String KEY = ",\"apikey\":\"K\"";

    private Application app;
    /**
     * Created on the first AdLoadingService start that run() finds, then reused for every later
     * start, so the buffer, queue and counters accumulate over the test.
     */
    private AdLoadingService service;
    /**
     * Incremented once per delivered start and never reset within a test, so after four starts the
     * service's getStartCmdId() is expected to be 4.
     */
    private int startId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * rest is pasted right after the network value, so it must be empty or begin with a comma. For
     * example, profile("a", "flurry", KEY) gives {"name":"a","network":"flurry","apikey":"K"}.
     */
    private static String profile(String name, String network, String rest) {
        return "{\"name\":\"" + name + "\",\"network\":\"" + network + "\"" + rest + "}";
    }

    /**
     * Builds the zone through JSONObject so names are escaped. zone("z", "a", "b") gives a zone
     * whose profiles list is ["a","b"], the order in which the chain tries them.
     */
    private static String zone(String zone, String... names) throws Exception {
        return new JSONObject().put("zone", zone).put("profiles", new org.json.JSONArray(Arrays.asList(names))).toString();
    }

    /** Stores the config and banner-priority sections of a server answer, as the exchange does. */
    private void serve(String config, String profiles, String zones) throws Exception {
        BannerStorage storage = new BannerStorage(app); // the service reads them back from the preferences
        // Wraps the sections in one command object; config is pasted between braces, so it must be
        // comma-separated key-value pairs without braces, or empty for no settings.
        for (Object part : CommandParser.parseCommands("{\"command\":{\"config\":{" + config
                + "},\"banner-priority\":{\"id\":\"7\",\"profiles\":[" + profiles + "],\"zones\":[" + zones + "]}}}")) {
            // parseCommands hands back each section as its own object, sorted here by type; an
            // object of any other type is ignored. Config is merged into the registry's
            // ClientConfig, as ClientConfigTest shows.
            if (part instanceof ConfigParser) {
                ServiceRegistry.getInstance(app).getClientConfig().applyConfig((ConfigParser) part);
            } else if (part instanceof AdProfileList) {
                storage.setProfiles((AdProfileList) part);
            } else if (part instanceof AdZoneList) {
                storage.setZones((AdZoneList) part);
            }
        }
    }

    /** Runs the AdLoadingService starts the code asked for as the system would (one service), then what they posted. */
    private AdLoadingService run() {
        // Drains every start recorded since the last run and skips starts of other services; the
        // loop ends when getNextStartedService returns null.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (!AdLoadingService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            // create() runs onCreate once, on the first matching intent; every later start goes to
            // the same instance.
            if (service == null) {
                service = Robolectric.buildService(AdLoadingService.class, intent).create().get();
            }
            // Start ids keep rising across calls to run and never restart at 1, which the
            // getStartCmdId check relies on.
            service.onStartCommand(intent, 0, ++startId);
        }
        // Work posted to the main looper runs only here, for example FlurryAdNative's fetch
        // callbacks; without idling, the queue would still be empty when it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /**
     * Reads a counter from the stats preferences; a counter never written reads as 0, the same as
     * one asserted to be 0.
     */
    private int stat(String name) {
        return app.getSharedPreferences("com.calldorado.stats.receiver.shared_preferences", Context.MODE_PRIVATE).getInt(name, 0);
    }

    /** Runs the waterfall the code started and checks that it queued the fill of the zone's profile, for its trigger. */
    private void queued(String name, LoadTrigger trigger) {
        // pollAd takes the head of the queue, so each call expects exactly the next result; with
        // nothing queued, the next line gets null and throws.
        AdResult result = run().getAdQueue().pollAd();
        assertTrue(result.isFill());
        assertEquals(name, result.getProfileModel().getName());
        assertEquals(trigger, result.getLoadedFrom());
        // FlurryAdNative's asset text is name + ": " + adSpace. For profile "call" with ad unit
        // "callspace", the first child reads "headline: callspace", which proves both which ad
        // unit was fetched and that the asset reached the ad view.
        TextView headline = (TextView) result.getAdLoader().getAdView().getChildAt(0);
        assertEquals("headline: " + name + "space", headline.getText().toString());
    }

    /**
     * Delivers the broadcast straight to SdkReceiver, as the system would, but only once the clock
     * has moved past the config's stored date.
     */
    private void send(Intent intent) throws Exception {
        ClientConfig config = ServiceRegistry.getInstance(app).getClientConfig();
        while (System.currentTimeMillis() <= config.getConfigDate().getTime()) {
            Thread.sleep(1); // a handler made in the millisecond the config was stored finds it stale
        }
        new SdkReceiver().onReceive(app, intent);
    }

    @Test
    public void callSearchAndUpgradeEachLoadTheZoneOfTheirCallTypeIntoTheQueue() throws Exception {
        // a closed local port: nothing here may reach a server
        ServiceRegistry.getInstance(app).getClientConfig().setServerAddress(new ServerAddressParser("0", Collections.singletonList("http://127.0.0.1:1/")));
        // The call profile fills with ad unit callspace and the other with otherspace, so each
        // queued() check can tell the zones apart. loadType 4 is the setting the upgrade broadcast
        // below runs under.
        serve("\"clid\":\"c-1\",\"loadType\":4", profile("call", "flurry", KEY + ",\"adunit\":\"callspace\"") + ","
                + profile("other", "flurry", KEY + ",\"adunit\":\"otherspace\""), zone(CALL_ZONE, "call") + "," + zone(OTHER_ZONE, "other"));
        for (String state : new String[]{"RINGING", "IDLE"}) { // an incoming call: its start and its end
            send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
            // Each state change must start its own waterfall; the two CALL fills are what the
            // stats below count as two call starts and two positive call ends.
            queued("call", LoadTrigger.CALL);
        }
        ReflectionHelpers.setStaticField(ManualSearchController.class, "instance", null); // bound to an earlier test's app
        ManualSearchController search = ManualSearchController.getInstance(app);
        // The listener's methods are left empty because only the queue is checked, not what the
        // search flow reports.
        search.setSearchListener(new CDOSearchProcessListener() {
            public void a() { }
            public void b() { }
            public void a(String reason) { }
        });
        // Accepting the search is what starts the SEARCH waterfall, and it loads OTHER_ZONE rather
        // than the call zone.
        search.onSearchAccepted();
        queued("other", LoadTrigger.SEARCH);
        send(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED)); // with load type 4
        queued("other", LoadTrigger.UPGRADE);

        // After four drained waterfalls nothing may be buffered or still running; start id 4
        // covers RINGING, IDLE, the search and the upgrade, in that order.
        assertEquals(0, service.getBufferSize());
        assertEquals(0, service.getActiveWaterfallCount());
        assertEquals(4, service.getStartCmdId());
        // Stats are kept per trigger and per outcome; only the counters this flow is sure to touch
        // are checked.
        assertEquals(2, stat("waterfall_start_call"));
        assertEquals(2, stat("waterfall_end_positive_call"));
        assertEquals(1, stat("waterfall_start_search"));
        assertEquals(1, stat("waterfall_end_positive_upgrade"));
    }

    /** No loader (unknown network), a failing one (no API key), a filling one; and a chain ending on a failure. */
    @Test
    public void theChainMovesOnUntilAFillAndEndsOnTheLast() throws Exception {
        // CALL_ZONE tries none, nokey and ok in that order and should fill from ok. OTHER_ZONE has
        // only the two failing profiles, so its chain runs out on nokey.
        serve("", profile("none", "unknown", "") + "," + profile("nokey", "flurry", ",\"adunit\":\"s\"") + ","
                + profile("ok", "flurry", KEY + ",\"adunit\":\"s\""), zone(CALL_ZONE, "none", "nokey", "ok") + "," + zone(OTHER_ZONE, "none", "nokey"));
        // 2 is the call type; going by CALL_ZONE's comment, LocationHelper.getCallLabel(2) names
        // the zone this start loads.
        AdLoadingService.startWaterfall(app, 2, "START_CALL_INTENT");
        AdResult fill = run().getAdQueue().pollAd();
        assertTrue(fill.isFill());
        assertEquals("ok", fill.getProfileModel().getName());
        // The priority is expected to equal the call type passed to startWaterfall.
        assertEquals(2, fill.getPriority());

        AdLoadingService.startWaterfall(app, "SEARCH_INTENT");
        AdResult failure = run().getAdQueue().pollAd();
        assertFalse(failure.isFill());
        assertEquals("nokey", failure.getProfileModel().getName());
        // A failed chain still queues a result, named after the last profile tried; this start
        // gave no call type, and 50 is the priority expected for it.
        assertEquals(50, failure.getPriority());
        assertEquals(1, stat("waterfall_end_negative_search"));
        assertEquals(0, service.getActiveWaterfallCount());
    }

    @Test
    public void allInOneTargetingReachesTheFlurryAndDfpRequests() throws Exception {
        // The flurry profile serves the call zone and dfp the search zone. profileOrder lists the
        // two cached profiles to merge: p1 gives birthday and keywords, p2 gives gender, and both
        // requests must carry all of them.
        serve("\"profileOrder\":\"p1,p2\"", profile("flurry", "flurry", KEY + ",\"adunit\":\"s\"") + ","
                + profile("dfp", "dfp", ",\"adunit\":\"/1/unit\""), zone(CALL_ZONE, "flurry") + "," + zone(OTHER_ZONE, "dfp"));
        SearchCache cache = ServiceRegistry.getInstance(app).getSearchCache();
        cache.setProfileData(ProfileData.fromJson(new JSONObject(
                "{\"birthday\":\"1985-04-12\",\"keywords\":\"travel,books\"}")), "p1");
        cache.setProfileData(ProfileData.fromJson(new JSONObject("{\"gender\":\"female\"}")), "p2");
        // The merge must happen before the waterfalls start, since the targeting checked below
        // comes from the merged profile.
        ProfileHelper.mergeProfiles(app);
        // Location is granted and every provider enabled, so getLastLocation can register for
        // updates and receive the simulated fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : manager.getAllProviders()) {
            shadowOf(manager).setProviderEnabled(provider, true);
        }
        ProfileHelper.getLastLocation(app); // asks for a fix
        // One identical fix goes to every provider, so whichever one the helper listens on reports
        // 56.25, 10.5.
        for (String provider : manager.getAllProviders()) {
            Location fix = new Location(provider);
            fix.setLatitude(56.25);
            fix.setLongitude(10.5);
            shadowOf(manager).simulateLocation(fix);
        }
        // Delivers the posted location callbacks before the refreshes below.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 2; i++) { // later refreshes, 15 minutes apart, that get no fix
            // Zeroing lastFixTime makes the helper treat its last fix as old enough to refresh
            // again, without real waiting.
            ReflectionHelpers.setStaticField(LocationHelper.class, "lastFixTime", 0L);
            ProfileHelper.getLastLocation(app);
        }
        // Three requests must still leave a single registered listener, so repeated refreshes
        // don't pile up listeners.
        assertEquals(1, shadowOf(manager).getLocationUpdateListeners().size());

        AdLoadingService.startWaterfall(app, 2, "START_CALL_INTENT");
        AdLoadingService.startWaterfall(app, "SEARCH_INTENT");
        Calendar now = Calendar.getInstance();
        // Age in whole years from 1985-04-12. MONTH is zero-based, so 12 April keys to 3*100+12 =
        // 312. On 11 April the key is 311 < 312, the birthday hasn't come yet, and the age is year
        // - 1985 - 1; from 12 April on it is year - 1985.
        int age = now.get(Calendar.YEAR) - 1985 - (now.get(Calendar.MONTH) * 100 + now.get(Calendar.DAY_OF_MONTH) < 312 ? 1 : 0);
        PublisherAdRequest request = null;
        // Iterating leaves both results in the queue; the loader type tells the Flurry call result
        // from the DFP search result.
        for (AdResult result : run().getAdQueue()) {
            assertTrue(result.isFill());
            if (result.getAdLoader() instanceof FlurryLoader) {
                // The targeting the Flurry loader handed to FlurryAdNative, read back from the
                // field where it is kept.
                Object targeting = ReflectionHelpers.getField(ReflectionHelpers.getField(result.getAdLoader(), "adNative"), "targeting");
                assertEquals(FlurryGender.FEMALE, ReflectionHelpers.getField(targeting, "gender"));
                assertEquals(age, (int) ReflectionHelpers.getField(targeting, "age"));
                // A zero delta works because 56.25 and 10.5 are exact in binary floating point.
                assertEquals(56.25f, ReflectionHelpers.getField(targeting, "latitude"), 0f);
                assertEquals(10.5f, ReflectionHelpers.getField(targeting, "longitude"), 0f);
            } else {
                // request stays null unless a non-Flurry result was queued, and the checks below
                // would then throw.
                request = ReflectionHelpers.getField(ReflectionHelpers.getField(result.getAdLoader(), "interstitialAd"), "request");
            }
        }
        // 2 is AdRequest's GENDER_FEMALE, from p2's "female".
        assertEquals(2, request.getGender());
        // Formatted with Locale.US so the check doesn't depend on the default locale.
        assertEquals("1985-04-12", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(request.getBirthday()));
        assertEquals(56.25, request.getLocation().getLatitude(), 0);
        // p1's comma-separated keywords, split; compared as a set so their order doesn't matter.
        assertEquals(new HashSet<>(Arrays.asList("travel", "books")), request.getKeywords());
    }

    @Test
    public void dfpShowsWhenLoadedAndMovesTheChainOnWhenItFails() throws Exception {
        // empty has no ad unit and is the profile expected to fail; unit has one and should load.
        serve("", profile("empty", "dfp", "") + "," + profile("unit", "dfp", ",\"adunit\":\"/1/unit\""),
                zone(CALL_ZONE, "empty", "unit") + "," + zone(OTHER_ZONE, "empty"));
        AdLoadingService.startWaterfall(app, 2, "START_CALL_INTENT");
        AdResult shown = run().getAdQueue().pollAd();
        assertEquals("unit", shown.getProfileModel().getName());
        // The loaded DFP interstitial must also be showing, not merely queued.
        assertTrue((Boolean) ReflectionHelpers.getField(ReflectionHelpers.getField(shown.getAdLoader(), "interstitialAd"), "showing"));

        AdLoadingService.startWaterfall(app, "SEARCH_INTENT"); // the only profile fails: the chain runs out
        // Here nothing is queued at all and the null-end stat counts the empty end, whereas the
        // Flurry chain in theChainMovesOnUntilAFillAndEndsOnTheLast queued its last failure.
        assertNull(run().getAdQueue().pollAd());
        assertEquals(1, stat("waterfall_end_null"));
        assertEquals(0, service.getActiveWaterfallCount());
    }
}
