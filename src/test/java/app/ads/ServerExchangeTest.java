/*
 * Runs the SDK's server exchange end to end against a local SdkServer. Each test sends a broadcast
 * through SdkReceiver and waits for the events upload thread. It then runs the communication
 * service's exchange itself from the intent Robolectric recorded, because Robolectric records
 * started services without running them. The shared state is the ClientConfig from
 * ServiceRegistry, whose server address setUp points at the server that each test starts and
 * tearDown stops. Assertions read the server's recorded requests, spam reports and events, and
 * what the SDK stored locally.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.calldorado.CalldoradoEventsManager;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.db.dao.EventModel;
import com.calldorado.android.db.dao.EventsDatabase;
import com.calldorado.android.service.CalldoradoCommunicationService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import server.SdkServer;

/** The server exchange as a host starts it, against the stand-in server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ServerExchangeTest {
    private static final String INITSDK = "com.calldorado.android.intent.INITSDK";

    private SdkServer server;
    private Application app;
    private ServiceRegistry registry;
    private ClientConfig config;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new SdkServer();
        // setUp edits the ClientConfig that the registry hands out, so the exchange reads the
        // server address set below.
        registry = ServiceRegistry.getInstance(app);
        config = registry.getClientConfig();
        // The single host is the address that server.start() returned.
        config.setServerAddress(new ServerAddressParser("0", Collections.singletonList(server.start())));
        // Every test begins with account "acc-1" and app "app-1" in the manifest metadata; a test
        // that needs other values calls metaData again.
        metaData("acc-1");
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private void metaData(String accountId) {
        Bundle meta = new Bundle();
        meta.putString("com.calldorado.AccountId", accountId);
        meta.putString("com.calldorado.AppId", "app-1");
        // Writes into the package info that Robolectric holds, so the SDK's metadata lookups see
        // these values.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
    }

    /** The intent through the start receiver, then the exchange it asked the system to start. */
    private boolean send(Intent intent) throws Exception {
        new SdkReceiver().onReceive(app, intent);
        // Joins the events upload thread, if one was started, for up to 10 s, so stored events are
        // sent before the exchange runs.
        Thread upload = CalldoradoEventsManager.getInstance().getUpload();
        if (upload != null) {
            upload.join(10000);
        }
        // Drains the recorded started services, skipping any that are not the communication
        // service. It returns the result of the first exchange found and fails the test when there
        // is none.
        for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
            if (s.getComponent().getClassName().equals(CalldoradoCommunicationService.class.getName())) {
                return CalldoradoCommunicationService.exchange(app, s.getExtras());
            }
        }
        fail("no exchange started");
        return false;
    }

    private ArrayList storedEvents() {
        // Opens its own helper and closes it in the finally block, so each read leaves no database
        // open.
        EventsDbHelper helper = new EventsDbHelper(app);
        try {
            return new EventDao(helper.getReadableDatabase()).getAllEvents();
        } finally {
            helper.close();
        }
    }

    private JSONObject lastRequest() {
        List<JSONObject> requests = server.getRequests();
        // Throws when the server has recorded no request yet.
        return requests.get(requests.size() - 1);
    }

    private static EventModel event(String phone) {
        // Only the phone number varies between tests; the screen, action, flags and timestamp are
        // the same for every event.
        return new EventModel(EventModel.Screen.MISSED, false, true, false, EventModel.Action.PHONECALL,
                "2024-05-01 10:00:00", "ds", phone);
    }

    /** Lets the clock pass the last config, so handlers that wait for a fresh config run. */
    private void afterConfig() {
        // Busy-waits with yield until the clock has moved past the stored config's date, because a
        // handler made in that same millisecond treats the config as stale.
        while (System.currentTimeMillis() <= config.getConfigDate().getTime()) {
            Thread.yield();
        }
    }

    @Test
    public void initSdkRegistersStoresEveryPartAndSendsItsIdsBack() throws Exception {
        // The first INITSDK registers the client: its request carries a clid starting "bx-" plus
        // the package, account and app ids. The answer sets clid "1001" and fills the banner
        // zones, the merged profile, the screen priority and the manual contacts.
        assertTrue(send(new Intent(INITSDK)));
        JSONObject first = lastRequest();
        assertEquals("config", first.getString("command"));
        assertTrue(first.getString("clid").startsWith("bx-"));
        assertEquals(app.getPackageName(), first.getString("package"));
        assertEquals("acc-1", first.getString("acid"));
        assertEquals("app-1", first.getString("apid"));
        assertEquals("1001", config.getClid());
        assertEquals("acc-1", config.getAccountId());
        // The zone values are expected in the order p2 then p1.
        assertEquals(Arrays.asList("p2", "p1"),
                registry.getBannerStorage().getZoneValues("missed_not_in_phonebook_unknown_bottom"));
        ProfileData merged = registry.getSearchCache().getProfileData("allInOne");
        assertEquals("female", merged.gender);
        assertEquals("Aarhus", merged.city);
        assertEquals(10, config.getScreenPriority());
        assertEquals(Collections.singletonList("+4511111111"), config.getContactManual().getNumbers());

        // The second INITSDK runs as a registered client. It sends clid "1001" without acid or
        // package, sends each stored part's id (all "1" from the first answer) and sends the list
        // names with their versions.
        assertTrue(send(new Intent(INITSDK)));
        JSONObject second = lastRequest();
        assertEquals("1001", second.getString("clid"));
        assertFalse(second.has("acid"));
        assertFalse(second.has("package"));
        for (String id : new String[]{"said", "spid", "xlid", "reid", "pkid", "bpid", "fuid", "taid"}) {
            assertEquals(id, "1", second.getString(id));
        }
        assertEquals("interests", second.getJSONArray("list_names").getString(0));
        assertEquals("1", second.getJSONArray("list_vers").getString(0));
    }

    @Test
    public void initSdkWithoutAccountIdThrowsAndSendsNothing() throws Exception {
        // With a null account id the receiver throws IllegalStateException before any service is
        // started or any request reaches the server.
        metaData(null);
        try {
            new SdkReceiver().onReceive(app, new Intent(INITSDK));
            fail();
        } catch (IllegalStateException expected) {
        }
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(server.getRequests().isEmpty());
    }

    @Test
    public void spamRequestStoresTheEventAndAppliesTheAnswer() throws Exception {
        // For screen type 3 the spam request is expected to reach the server as a "spam-add"
        // report and to be stored locally as a SPAM event on the MISSED screen for the given
        // number.
        assertTrue(send(new Intent("com.calldorado.android.intent.SPAM_REQUEST").putExtra("screenType", 3)
                .putExtra("spam-number", "+4522334455").putExtra("spam-status", "1")));
        assertEquals("spam-add", server.getSpamReports().get(0).getString("command"));
        // Clid "1001" shows that this exchange also registered the client.
        assertEquals("1001", config.getClid());
        EventModel event = (EventModel) storedEvents().get(0);
        assertEquals(EventModel.Action.SPAM, event.getAction());
        assertEquals(EventModel.Screen.MISSED, event.getScreen());
        assertEquals("+4522334455", event.getPhone());
    }

    @Test
    public void packageReplacedSendsTheResetSettingWhenTheOptInWasShownButNotAnswered() throws Exception {
        assertTrue(send(new Intent(INITSDK)));
        // Marks the opt-in as shown but unanswered, then waits past the config date so the
        // package-replaced handler acts on it.
        app.getSharedPreferences("calldorado", 0).edit().putBoolean("optInHasBeenShown", true).commit();
        afterConfig();
        assertTrue(send(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED)));
        JSONObject request = lastRequest();
        assertEquals("config", request.getString("command"));
        JSONObject setting = request.getJSONObject("setting");
        // Expected reset: a nested setting with updateNumber 1, the clid and wicUnknown false, an
        // xlid of "0", and locally the opt-in not accepted and the unknown-caller overlay
        // disabled.
        assertEquals(1, setting.getInt("updateNumber"));
        assertEquals("1001", setting.getString("clid"));
        assertFalse(setting.getJSONObject("setting").getBoolean("wicUnknown"));
        assertEquals("0", request.getString("xlid"));
        assertFalse(config.isOptInAccepted());
        assertFalse(config.getSetting().isWicUnknownEnabled());
    }

    @Test
    public void packageReplacedBeforeAnyOptInMarksItShownAndAcceptedWithoutSetting() throws Exception {
        // With no earlier INITSDK and no opt-in flag, a package replace marks the opt-in shown and
        // accepted and sends no setting.
        assertTrue(send(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED)));
        assertTrue(app.getSharedPreferences("calldorado", 0).getBoolean("optInHasBeenShown", false));
        assertTrue(config.isOptInAccepted());
        assertFalse(lastRequest().has("setting"));
    }

    @Test
    public void initSdkUploadsTheStoredEventsAndDeletesThem() throws Exception {
        // An event stored before INITSDK is uploaded with its phone number and deleted once the
        // exchange succeeds.
        EventsDatabase.getInstance(app).insertEvent(event("+4570201234"));
        assertTrue(send(new Intent(INITSDK)));
        assertEquals("+4570201234", server.getEvents().get(0).getString("phone"));
        assertTrue(storedEvents().isEmpty());
    }

    @Test
    public void serverDownStoresNothingKeepsEventsAndReleasesTheWaitingSearch() throws Exception {
        // The server is stopped and the field set to null so tearDown skips it. The exchange then
        // returns false, the clid and screen-priority id stay "0", no name list is stored and the
        // event is kept.
        server.stop();
        server = null;
        EventsDatabase.getInstance(app).insertEvent(event("+4570201234"));
        assertFalse(send(new Intent(INITSDK)));
        assertEquals("0", config.getClid());
        assertEquals("0", registry.getScreenPriorityStore().getScreenPriorityId());
        assertNull(registry.getSearchCache().getNameList());
        assertEquals(1, storedEvents().size());

        // a call from an unknown number: the SDK's overlay thread waits for the search that fails
        config.applyConfig(ConfigParser.fromJson(new JSONObject().put("clid", "c-1")));
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Cleared so the join below waits on the search that this call starts, not an earlier one;
        // if no search starts, the join throws a NullPointerException.
        SearchHandler.lastSearch = null;
        afterConfig();
        new SdkReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+4599887766"));
        Thread waiter = null;
        // Finds the overlay's waiting thread by name; when several threads match, the last one
        // seen is kept.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("ShowServerSearchOnWIC")) {
                waiter = t;
            }
        }
        // Runs the main looper's posted work, then joins the search and the waiting thread. The
        // waiting thread must have ended, which shows that the failed search released it, with no
        // server search stored and the event count unchanged.
        shadowOf(Looper.getMainLooper()).idle();
        SearchHandler.lastSearch.join(10000);
        waiter.join(10000);
        assertFalse(waiter.isAlive());
        assertNull(config.getServerSearch());
        assertEquals(1, storedEvents().size());
    }
}
