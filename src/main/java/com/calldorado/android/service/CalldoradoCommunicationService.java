/*
 * Runs one request-and-answer round with the server per start command, each on its own background
 * thread, then stops that start id. exchange builds the JSON body from the bundle, post sends it
 * over HTTP, CommandParser.parseCommands splits the reply into typed parts, and apply routes each
 * part to the store that owns it. Storing begins only after building, sending and parsing have all
 * succeeded, so a failed round leaves every store untouched. Targeting parts trigger a single
 * profile merge after all parts are stored.
 */
package com.calldorado.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;

import app.ads.AdProfileList;
import app.ads.AdZoneList;
import app.ads.BannerStorage;
import app.ads.CommandParser;
import app.ads.ConfigParser;
import app.ads.ContactManualParser;
import app.ads.CurrentTargetingParser;
import app.ads.EventsDbHelper;
import app.ads.FollowUpParser;
import app.ads.HistoricTargetingParser;
import app.ads.Logger;
import app.ads.NameList;
import app.ads.PackageInfoParser;
import app.ads.ProfileData;
import app.ads.ProfileHelper;
import app.ads.ReEngagementDao;
import app.ads.ReengageParser;
import app.ads.ScreenPriorityEntry;
import app.ads.ScreenPriorityParser;
import app.ads.SearchCache;
import app.ads.ServerAddressParser;
import app.ads.ServiceRegistry;
import app.ads.XmlParser;

import com.calldorado.android.ClientConfig;
import com.calldorado.android.XMLAttributes;
import com.calldorado.data.ReEngagement;
import com.calldorado.data.Search;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the SDK's server: sends the request that IntentHandler.buildRequestBundle describes and
 * stores every part of the answer where the client reads it, so the next request sends their ids
 * back.
 */
public class CalldoradoCommunicationService extends Service {

    private static final String TAG = CalldoradoCommunicationService.class.getSimpleName();

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // A null intent or one without extras gives a null bundle; the worker then skips the
        // exchange but still stops its start id.
        final Bundle bundle = intent == null ? null : intent.getExtras();
        new Thread(TAG) {
            @Override
            public void run() {
                if (bundle != null) {
                    exchange(getApplicationContext(), bundle);
                }
                // stopSelf(startId) ends the service only if no later start has arrived, so
                // overlapping starts each finish their own thread first.
                stopSelf(startId);
            }
        }.start();
        // START_NOT_STICKY: if the process dies mid-exchange, the system does not restart the
        // service and that request is dropped.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; it offers no binding.
        return null;
    }

    /**
     * One request and its answer, on the calling thread. The request is the JSON of
     * CommandParser.buildRequestJson plus "command", "rseq", "search" (buildPhoneJson, when the
     * bundle has a "phone"), "setting" and "changelist" (when present), "list_names" and
     * "list_vers", POSTed to the bundle's "host".
     *
     * @return false when the exchange failed; nothing is stored then.
     */
    public static boolean exchange(Context context, Bundle b) {
        JSONObject request;
        String answer;
        ArrayList<Object> parts;
        try {
            // Absent keys read as null strings and false booleans from the Bundle. The 0 and the
            // second false are fixed for every request.
            request = CommandParser.buildRequestJson(b.getString("name"), b.getString("pkid"),
                    b.getString("fuid"), b.getString("diid"), b.getString("acid"), b.getString("bnid"),
                    b.getString("apid"), b.getString("suid"), b.getString("clid"), b.getString("mcc"),
                    b.getString("mnc"), b.getString("adid"), b.getString("bpid"), b.getString("spid"),
                    b.getString("said"), b.getString("taid"), b.getString("package"), b.getBoolean("addt"),
                    b.getString("reid"), 0, b.getBoolean("premium"), b.getString("am"), b.getString("av"),
                    b.getString("xlid"), b.getString("sdks"), false, b.getBoolean("tenjin"));
            // put replaces any same-named key the base object already holds, so command and rseq
            // always come from the bundle.
            request.put("command", b.getString("command"));
            request.put("rseq", b.getString("rseq"));
            if (b.containsKey("phone")) {
                request.put("search", CommandParser.buildPhoneJson(b.getString("phone"),
                        b.getBoolean("isAb"), b.getBoolean("manualSearch")));
            }
            if (b.containsKey("setting")) {
                // setting and changelist travel as JSON text in the bundle. Malformed text throws
                // JSONException, which ends the exchange as failed before anything is sent.
                request.put("setting", new JSONObject(b.getString("setting")));
            }
            if (b.containsKey("changelist")) {
                request.put("changelist", new JSONObject(b.getString("changelist")));
            }
            request.put("list_names", new JSONArray(b.getStringArrayList("list_names")));
            request.put("list_vers", new JSONArray(b.getStringArrayList("list_vers")));
            // Connection errors, timeouts and non-200 replies reach the catch below as
            // IOException. A reply that CommandParser cannot parse fails the same way only when it
            // throws one of the two caught types.
            answer = post(b.getString("host"), request.toString());
            parts = CommandParser.parseCommands(answer);
        } catch (IOException | JSONException e) {
            Logger.warn(TAG, "Exchange failed: " + e);
            return false;
        }
        // apply runs outside the try, so an exception while storing propagates to the caller
        // rather than turning into false.
        apply(context, parts, answer);
        return true;
    }

    /** POSTs the JSON body to the address and returns the answer's body; IOException unless 200. */
    public static String post(String address, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            // 15 seconds to connect and 30 to wait between reads; either timeout throws
            // SocketTimeoutException, which is an IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            // Encoded as UTF-8 to match the charset named in the Content-Type header.
            out.write(body.getBytes("UTF-8"));
            out.close();
            // getResponseCode blocks until the status line arrives. Any status other than 200,
            // including 204 or another 2xx, becomes an IOException.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Reads 4096-byte chunks until read returns -1. Decoding happens once at the end, so a
            // multi-byte character split across two chunks still decodes correctly.
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) != -1; ) {
                buffer.write(chunk, 0, n);
            }
            in.close();
            return buffer.toString("UTF-8");
        } finally {
            // Runs on every path, including the status throw, so the connection is always
            // released.
            connection.disconnect();
        }
    }

    /**
     * Dispatches each parsed part by its runtime class to the store that keeps it, in the order
     * parseCommands returned them. A part of any class not listed is skipped without error.
     * config, searchCache and bannerStorage are fetched once and shared by every part of this
     * answer.
     */
    private static void apply(Context context, ArrayList<Object> parts, String answer) {
        ServiceRegistry registry = ServiceRegistry.getInstance(context);
        ClientConfig config = registry.getClientConfig();
        SearchCache searchCache = registry.getSearchCache();
        BannerStorage bannerStorage = registry.getBannerStorage();
        // Set by either targeting part, so the merge runs once, after every profile in this answer
        // has been stored.
        boolean targeting = false;
        for (Object part : parts) {
            if (part instanceof ConfigParser) {
                config.applyConfig((ConfigParser) part);
            } else if (part instanceof Search) {
                config.setServerSearch((Search) part);
            } else if (part instanceof ServerAddressParser) {
                config.setServerAddress((ServerAddressParser) part);
            } else if (part instanceof NameList) {
                searchCache.setNameList((NameList) part);
            } else if (part instanceof AdProfileList) {
                bannerStorage.setProfiles((AdProfileList) part);
                try {
                    // The banner profile id is read again from the raw reply at command, then
                    // banner-priority, then id, defaulting to "0" when only id is absent. If
                    // command or banner-priority is missing, the profiles stay stored and only the
                    // id is skipped.
                    bannerStorage.setProfileId(new JSONObject(answer).getJSONObject("command")
                            .getJSONObject("banner-priority").optString("id", "0"));
                } catch (JSONException e) {
                    Logger.warn(TAG, "No banner-priority id: " + e.getMessage());
                }
            } else if (part instanceof AdZoneList) {
                bannerStorage.setZones((AdZoneList) part);
            } else if (part instanceof CurrentTargetingParser) {
                searchCache.setTargeting((CurrentTargetingParser) part);
                // Current targeting both replaces the stored targeting and stores its profiles;
                // historic targeting below only stores profiles.
                storeProfiles(searchCache, ((CurrentTargetingParser) part).getProfiles());
                targeting = true;
            } else if (part instanceof HistoricTargetingParser) {
                storeProfiles(searchCache, ((HistoricTargetingParser) part).getProfiles());
                targeting = true;
            } else if (part instanceof ReengageParser) {
                storeReEngagements(context, (ReengageParser) part);
            } else if (part instanceof XmlParser) {
                XMLAttributes.getInstance(context).setXmlParser((XmlParser) part);
            } else if (part instanceof PackageInfoParser) {
                config.setPackageInfo((PackageInfoParser) part);
            } else if (part instanceof ScreenPriorityParser) {
                registry.getScreenPriorityStore().setScreenPriority((ScreenPriorityParser) part);
                // Only entries whose package name equals this app's, ignoring case, reach the
                // client config. When several match, setScreenPriority is called for each in list
                // order.
                for (ScreenPriorityEntry entry : ((ScreenPriorityParser) part).getEntries()) {
                    if (context.getPackageName().equalsIgnoreCase(entry.getPackageName())) {
                        config.setScreenPriority(entry.getPriority());
                    }
                }
            } else if (part instanceof ContactManualParser) {
                config.setContactManual((ContactManualParser) part);
            } else if (part instanceof FollowUpParser) {
                config.setFollowUp((FollowUpParser) part);
            }
        }
        if (targeting) {
            // The merge reads the profiles stored above, so it must follow the loop rather than
            // run per part.
            ProfileHelper.mergeProfiles(context);
        }
    }

    /**
     * Stores every profile under its map key, in the map's iteration order; an empty map stores
     * nothing.
     */
    private static void storeProfiles(SearchCache searchCache, Map<String, ProfileData> profiles) {
        for (Map.Entry<String, ProfileData> entry : profiles.entrySet()) {
            // The profile comes first and its key second.
            searchCache.setProfileData(entry.getValue(), entry.getKey());
        }
    }

    /** The server's list replaces the stored re-engagement rows. */
    private static void storeReEngagements(Context context, ReengageParser parser) {
        EventsDbHelper helper = new EventsDbHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            // The delete and the inserts share one transaction, so a failing insert restores the
            // previous rows instead of leaving the table empty or half filled.
            db.beginTransaction();
            ReEngagementDao dao = new ReEngagementDao(db);
            dao.deleteAll();
            for (ReEngagement reEngagement : parser.getItems()) {
                dao.insert(reEngagement);
            }
            // Reached only when every insert returned without throwing; endTransaction then
            // commits instead of rolling back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            // This helper is separate from the one EventsDatabase keeps open, so closing it here
            // leaves that database open.
            helper.close();
        }
    }
}
