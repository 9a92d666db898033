/*
 * Plays whole calls through SdkReceiver in a Robolectric application. A stub SdkServer answers
 * searches, and a fake provider supplies one contact and an optional call-log row. Each test sends
 * phone-state intents, waits for the threads they start, and then reads the shown overlay, the
 * started CallerIdActivity intent, the stored events and the stats. setUp points the client config
 * at the stub server, and settle() is what turns the asynchronous flow into ordered steps.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calldorado.android.ClientConfig;
import com.calldorado.android.db.dao.EventModel;
import com.calldorado.android.ui.CallerIdActivity;
import com.calldorado.data.Setting;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import server.SdkServer;

/** Calls played through the start receiver as the phone broadcasts them, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class CallFlowTest {
    private static final String DIRECTORY = "+4570201234"; // "Harbour Dental Clinic" in stubs/server
    /**
     * The one number the fake contacts provider knows.
     */
    private static final String CONTACT = "+4512345678";
    /**
     * A number that neither the provider nor, as the tests expect, the stub server knows.
     */
    private static final String UNKNOWN = "+4599887766";
    /**
     * Names of the threads the flow starts; settle() joins every live thread that has one of these
     * names.
     */
    private static final List<String> WORKERS = Arrays.asList("ShowServerSearchOnWIC",
            "startActivityAfterSuccessfulIncomingCall", "startActivityAfterSuccessfulOutgoingCall",
            "StartThreadAfterMissedCall", "startNoResultActivity");
    private static final String R = "RINGING", O = "OFFHOOK", I = "IDLE"; // TelephonyManager.EXTRA_STATE_*

    private SdkServer server;
    private Application app;
    private ClientConfig config;
    /**
     * Shared phone-state holder from the registry, read for call length and success after each
     * call.
     */
    private PhoneStateData state;

    /** The phone's contacts (one: CONTACT) and call log (the row in callLog, empty when null). */
    public static class Phone extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself. Tests set it before the log is
         * read and leave it null afterwards. The values follow the column order number, duration,
         * type, date.
         */
        static Object[] callLog;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.getAuthority().equals(CallLog.AUTHORITY)) {
                MatrixCursor cursor = new MatrixCursor(new String[]{"number", "duration", "type", "date"});
                if (callLog != null) {
                    cursor.addRow(callLog);
                }
                return cursor;
            }
            // The row has two values, so the caller's projection must have two columns or
            // MatrixCursor.addRow throws IllegalArgumentException.
            MatrixCursor cursor = new MatrixCursor(projection);
            // The lookup URI's last segment is normalized before comparing, so a formatted form of
            // CONTACT still matches.
            if (CONTACT.equals(Normalizing.normalizeToStored(uri.getLastPathSegment()))) {
                cursor.addRow(new Object[]{7L, "Mum"});
            }
            return cursor;
        }

        public boolean onCreate() { return true; }

        public String getType(Uri uri) { return null; }

        public Uri insert(Uri uri, ContentValues values) { return null; }

        public int delete(Uri uri, String s, String[] a) { return 0; }

        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new SdkServer();
        config = ServiceRegistry.getInstance(app).getClientConfig();
        state = ServiceRegistry.getInstance(app).getPhoneStateData();
        // Points the client at the stub server's address, so every search in these tests goes
        // there.
        config.setServerAddress(new ServerAddressParser("0", Collections.singletonList(server.start())));
        // eventDelay 5 is the threshold that callFromContactIsNotSearched stays under.
        config.applyConfig(ConfigParser.fromJson(new JSONObject().put("clid", "c-1").put("eventDelay", 5)));
        ShadowSettings.setCanDrawOverlays(true);
        // Only contacts are readable here; the call-log permission is granted just in the
        // outgoing-call test.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Sets the SIM operator code, whose first three digits are the mobile country code, for
        // the number checks that depend on it.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("23801");
        // One provider class serves both authorities; query tells them apart by authority.
        Robolectric.setupContentProvider(Phone.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(Phone.class, CallLog.AUTHORITY);
        // Static and shared between tests, so it is cleared here. Otherwise settle() could join an
        // older search thread, and assertNull would not mean "no search in this test".
        SearchHandler.lastSearch = null;
    }

    @After
    public void tearDown() throws Exception {
        // Waits for outstanding work first, so no worker thread is still using the server when it
        // stops.
        settle();
        server.stop();
    }

    private void send(Intent intent) throws Exception {
        // A handler made in the millisecond the config was stored would not see it as fresh.
        while (System.currentTimeMillis() <= config.getConfigDate().getTime()) {
            Thread.sleep(1);
        }
        // Runs the receiver directly on the test thread; anything it posts or starts is left for
        // settle().
        new SdkReceiver().onReceive(app, intent);
    }

    /** Phone-state broadcasts, each followed by the search it sent and the threads waiting for it. */
    private void call(String number, String... states) throws Exception {
        for (String s : states) {
            if (s.equals(I)) {
                // Backdates the call start just before IDLE, so the measured length is 10 s, as
                // answeredCallFromDirectoryNumber asserts.
                state.setTimeWhenCallWasInitiated(System.currentTimeMillis() - 10000); // a 10 s call
            }
            send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, s).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
            settle();
        }
    }

    private void settle() throws Exception {
        // This first idle runs posted work that may start the search and worker threads. The last
        // idle runs what those threads posted back, such as the overlay's new text.
        shadowOf(Looper.getMainLooper()).idle();
        if (SearchHandler.lastSearch != null) {
            // Every join is bounded at 10 s, so a hung thread makes the test fail on its
            // assertions instead of blocking.
            SearchHandler.lastSearch.join(10000);
        }
        // getAllStackTraces holds only live threads, so workers that already ended are skipped.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (WORKERS.contains(t.getName())) {
                t.join(10000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Line n of the overlay now shown (0 the status or name, 1 the number), null when none. */
    private String wic(int n) {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        // The last view in the window manager is the newest overlay. Its child 0 holds the lines
        // in the order WICLayout adds them.
        return views.isEmpty() ? null
                : ((TextView) ((ViewGroup) ((ViewGroup) views.get(views.size() - 1)).getChildAt(0)).getChildAt(n)).getText().toString();
    }

    private Bundle screen() {
        // Pops the next started activity, so each intent is read once; a second call returns the
        // following one or null.
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        assertEquals(CallerIdActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getExtras();
    }

    private int stat(String name) {
        // A counter absent from the preferences reads as 0.
        return app.getSharedPreferences("com.calldorado.stats.receiver.shared_preferences", 0).getInt(name, 0);
    }

    private List<?> events() {
        // Opens and closes its own helper each time, so each read sees what the flow has written
        // so far.
        EventsDbHelper helper = new EventsDbHelper(app);
        List<?> events = new EventDao(helper.getReadableDatabase()).getAllEvents();
        helper.close();
        return events;
    }

    private static Setting setting(boolean missedUnknown, boolean noResult, boolean kill) {
        // Every flag is on except the three given, which land at positions 4, 8 and 9 of the
        // constructor.
        return new Setting(true, true, true, true, missedUnknown, true, true, true, noResult, kill);
    }

    @Test
    public void answeredCallFromDirectoryNumber() throws Exception {
        // Sends RINGING without settling, so the overlay is read while the search is still
        // running.
        send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, R).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, DIRECTORY));
        assertEquals(AppConstants.getInstance().MSG_SEARCHING, wic(0));
        settle();
        assertEquals("Harbour Dental Clinic", wic(0));
        // Only digits are compared, since the overlay shows the number formatted.
        assertTrue(wic(1).replaceAll("\\D", "").endsWith("4570201234"));

        call(DIRECTORY, O, I);
        // The 10 comes from the start time that call() backdates.
        assertEquals(10, state.getLastCallLength());
        assertTrue(state.isLastCallSuccessful());
        EventModel event = (EventModel) events().get(0);
        assertEquals(EventModel.Action.PHONECALL, event.getAction());
        assertEquals(DIRECTORY, event.getPhone());
        Bundle extras = screen();
        assertEquals(2, extras.getInt("callType"));
        assertTrue(extras.getBoolean("isIncoming"));
        assertEquals(2, extras.getInt("screen_type"));
        // The search extra is a Search.toJson string, so the server's first item can be read back
        // by key.
        assertEquals("Harbour Dental Clinic", new JSONObject(extras.getString("search"))
                .getJSONArray("items").getJSONObject(0).getString("name"));
    }

    @Test
    public void callFromContactIsNotSearched() throws Exception {
        // The provider knows this number, so the flow takes the contact path instead of a server
        // search.
        call(CONTACT, R);
        assertEquals("Mum", wic(0));
        // The later states are sent without the number extra.
        send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, O));
        // a short call: not over getEventDelay() = 5 seconds, so no phone-call event
        send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, I));
        settle();
        // Still null because setUp cleared it and no search thread was made for this contact.
        assertNull(SearchHandler.lastSearch);
        assertTrue(events().isEmpty());
        Bundle extras = screen();
        assertTrue(extras.getBoolean("isInContacts"));
        // The search extra holds the locally built contact result, which carries the contact's
        // name.
        assertTrue(extras.getString("search").contains("Mum"));
    }

    @Test
    public void missedCallScreenFollowsSettingDelayAndBlockList() throws Exception {
        // Ringing followed by idle, with no off-hook, is a missed call.
        call(DIRECTORY, R, I);
        Bundle extras = screen();
        assertTrue(extras.getBoolean("missedCall"));
        assertEquals(3, extras.getInt("screen_type"));

        // Turns off only missedUnknown; the directory number is not a contact, so no screen is
        // expected.
        config.setSetting(setting(false, true, false));
        call(DIRECTORY, R, I);
        assertNull(screen());
        config.setSetting(setting(true, true, false));

        call(DIRECTORY, R);
        // Changed between ringing and idle, so the delay in effect when the call ends is -1, and
        // no screen is expected.
        config.setMissedCallDelay(-1);
        call(DIRECTORY, I);
        assertNull(screen());

        // Creating the instance first lets the raw insert below find the block table.
        BlockDatabase.getInstance(app);
        android.database.sqlite.SQLiteDatabase db = app.openOrCreateDatabase("block.db", 0, null);
        ContentValues row = new ContentValues();
        // Stored with spaces and without the leading +45 of DIRECTORY; the test expects the block
        // check to match it anyway.
        row.put("number", "70 20 12 34");
        db.insert("block", null, row);
        db.close();
        call(DIRECTORY, R, I);
        assertNull(screen());
    }

    @Test
    public void outgoingCallTakesLengthFromCallLog() throws Exception {
        // Granted only here, so the call length can come from the call log instead of the clock.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        // The number arrives with the outgoing-call intent; the OFFHOOK that follows carries none.
        send(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, DIRECTORY));
        send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, O));
        settle();
        assertEquals("Harbour Dental Clinic", wic(0));
        // The row's number matches and its date equals the stored start time, so the log read
        // takes its 42 s.
        Phone.callLog = new Object[]{DIRECTORY, 42, CallLog.Calls.OUTGOING_TYPE, state.getTimeWhenCallWasInitiated()};
        send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, I));
        settle();
        assertEquals(42, state.getLastCallLength());
        assertTrue(state.isLastCallSuccessful());
        Bundle extras = screen();
        assertEquals(3, extras.getInt("callType"));
        assertFalse(extras.getBoolean("isIncoming"));

        // a call the log has no entry for: the read the call's end starts ends too, as a call that failed
        Phone.callLog = null;
        // Schedules a log read 500 ms ahead against the now empty log.
        state.scheduleCallLogRead(500);
        Thread getter = new Thread(state::isLastCallSuccessful);
        getter.setDaemon(true); // the receiver's own thread would wait for ever
        getter.start();
        getter.join(10000);
        // The getter has returned, so the read ended even without a matching row.
        assertFalse(getter.isAlive());
        assertFalse(state.isLastCallSuccessful());
        assertEquals(0, state.getLastCallLength());
    }

    @Test
    public void unknownNumberGetsNoResultScreenUnlessListedOrSwitchedOff() throws Exception {
        call(UNKNOWN, R);
        assertEquals(AppConstants.getInstance().MSG_NO_RESULTS, wic(0));
        call(UNKNOWN, O, I);
        Bundle extras = screen();
        assertFalse(extras.getBoolean("hasResult"));
        assertEquals(6, extras.getInt("screen_type"));
        // Even without a result, the search extra carries the number that was looked up.
        assertTrue(extras.getString("search").contains(UNKNOWN));
        // Only one screen was started for that call.
        assertNull(screen());

        // With UNKNOWN on the manual list, the same call starts no screen.
        config.setContactManual(ContactManualParser.fromJson(new JSONObject().put("numbers", new org.json.JSONArray().put(UNKNOWN))));
        call(UNKNOWN, R, O, I);
        assertNull(screen());

        // The cast selects the ContactManualParser overload for null.
        config.setContactManual((ContactManualParser) null);
        call("-1", R, O, I); // a hidden caller
        assertNull(screen());

        // With noResult off, an unknown caller gets no screen.
        config.setSetting(setting(true, false, false));
        call(UNKNOWN, R, O, I);
        assertNull(screen());
    }

    @Test
    public void mccListedNumberAndKillFlagGetNoOverlayOrSearch() throws Exception {
        // The test expects this number to be listed for the SIM's country code set in setUp, so
        // neither an overlay nor a search appears.
        call("112", R, I);
        assertNull(wic(0));
        assertNull(SearchHandler.lastSearch);

        config.setSetting(setting(true, true, true));
        call(DIRECTORY, R);
        // The kill switch is counted exactly once in the stats preferences.
        assertEquals(1, stat(StatsConstants.SDK_SWITCHED_OFF));
        assertNull(wic(0));
        assertNull(SearchHandler.lastSearch);
        // every intent is handed on: the next handlers in the chain still take theirs
        shadowOf(app).clearStartedServices();
        send(new Intent("com.calldorado.android.intent.SPAM_REQUEST").putExtra("spam-number", UNKNOWN)
                .putExtra("spam-status", "1"));
        // Even with the switch on, the spam intent still becomes a service start with the add
        // command.
        assertEquals("spam-add", shadowOf(app).getNextStartedService().getStringExtra("command"));
    }
}
