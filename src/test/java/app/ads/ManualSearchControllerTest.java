/*
 * Runs a host's manual search end to end against an in-process SdkServer. The test first
 * registers: it sends the init broadcast, waits for the upload thread and runs the communication
 * exchange so the config holds the clid the server returns. It then installs a listener, issues
 * searches and calls runSearch to let the broadcast reach SearchHandler and wait for its thread.
 * The started helper and getNextStartedActivity pop recorded intents to show which service and
 * screen each outcome launched. The phases depend on their order, since each consumes the
 * requests, services and activities the previous ones left.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.calldorado.CalldoradoEventsManager;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.ad.AdLoadingService;
import com.calldorado.android.service.CalldoradoCommunicationService;
import com.calldorado.android.ui.CallerIdActivity;
import com.calldorado.manual_search.CDOSearchProcessListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import server.SdkServer;

/** A host's manual search, started with ManualSearchController.search, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ManualSearchControllerTest {
    private Application app;

    /** The broadcast delivered through the manifest's receiver, then the exchange it started and the report it posted. */
    private void runSearch() throws Exception {
        // Clearing lastSearch makes the join wait for this search's thread; the first idle
        // delivers the broadcast that sets it, and the second runs the main-thread work the
        // finished thread posted, such as listener callbacks and screen starts.
        SearchHandler.lastSearch = null;
        shadowOf(Looper.getMainLooper()).idle();
        SearchHandler.lastSearch.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next started service of that class, skipping the others. */
    private Intent started(Class<?> type) {
        // getNextStartedService pops each intent, so services skipped here are gone for later
        // calls.
        for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
            if (s.getComponent().getClassName().equals(type.getName())) {
                return s;
            }
        }
        return null;
    }

    @Test
    public void aSearchReportsAcceptedNoResultOrNetworkAndOpensTheScreenOnlyForTheHostOrNoResult() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SdkServer server = new SdkServer();
        ClientConfig config = ServiceRegistry.getInstance(app).getClientConfig();
        // server.start returns its base URL, which becomes the only host, so every request goes to
        // this server.
        config.setServerAddress(new ServerAddressParser("0", Collections.singletonList(server.start())));
        Bundle meta = new Bundle();
        meta.putString("com.calldorado.AccountId", "acc-1");
        // Sets the account id in the manifest metadata that the init broadcast reads.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        app.sendBroadcast(new Intent("com.calldorado.android.intent.INITSDK").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // The exchange below uses the started service's extras, so the upload thread must finish
        // before they are looked up.
        CalldoradoEventsManager.getInstance().getUpload().join(10000);
        // Runs the exchange synchronously; on success the server's clid is stored in the config.
        assertTrue(CalldoradoCommunicationService.exchange(app, started(CalldoradoCommunicationService.class).getExtras()));
        assertEquals("registered", "1001", config.getClid());

        SharedPreferences prefs = app.getSharedPreferences("calldorado", 0);
        final List<String> heard = new ArrayList<>();
        ReflectionHelpers.setStaticField(ManualSearchController.class, "instance", null); // bound to an earlier test's app
        ManualSearchController controller = ManualSearchController.getInstance(app);
        // Records each callback in order: a() as accepted, b() as declined and a(String) as its
        // reason; the last assertion checks the whole sequence.
        controller.setSearchListener(new CDOSearchProcessListener() {
            public void a() { heard.add("accepted"); }
            public void b() { heard.add("declined"); }
            public void a(String reason) { heard.add(reason); }
        });

        controller.search("+4570201234");
        runSearch();
        // Request 0 was the registration, so the search is request 1 and must carry the number and
        // the manual flag.
        assertEquals("+4570201234", server.getRequests().get(1).getJSONObject("search").getString("phone"));
        assertEquals("true", server.getRequests().get(1).getJSONObject("search").getString("manual"));
        // An accepted search starts ad loading with the SEARCH_INTENT trigger instead of opening a
        // screen.
        assertEquals("SEARCH_INTENT", started(AdLoadingService.class).getStringExtra("trigger"));
        assertNull("accepted opens no screen", shadowOf(app).getNextStartedActivity());
        // With the bypass on, declining opens the screen for the stored result: screen_type 1, a
        // business item, the result's JSON, and bypassActionRec stored as false.
        config.setManualSearchBypass(true);
        controller.onSearchDeclined();
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(CallerIdActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(1, shown.getIntExtra("screen_type", 0));
        assertTrue(shown.getBooleanExtra("isBusiness", false));
        assertTrue(shown.getStringExtra("search").contains("Harbour Dental Clinic"));
        assertFalse(prefs.getBoolean("bypassActionRec", true));

        // A number the server doesn't know reports ERROR_SERVER_NO_RESULT and opens the
        // placeholder screen directly, with the number in its search JSON.
        controller.search("+4599887766");
        runSearch();
        shown = shadowOf(app).getNextStartedActivity();
        assertEquals("unknown number: placeholder", 6, shown.getIntExtra("screen_type", 0));
        assertTrue(shown.getStringExtra("search").contains("+4599887766"));

        // With phone state 2, declining opens nothing; the state goes back to 0 afterwards so the
        // later phases can open screens.
        ServiceRegistry.getInstance(app).getPhoneStateData().setPhoneState(2);
        controller.onSearchDeclined();
        assertNull("no screen during a call", shadowOf(app).getNextStartedActivity());
        ServiceRegistry.getInstance(app).getPhoneStateData().setPhoneState(0);

        // With the server stopped the search fails as ERROR_NETWORK and opens no screen even with
        // the bypass on; declining afterwards finds no stored search and opens the placeholder.
        server.stop();
        config.setManualSearchBypass(true);
        controller.search("+4570201234");
        runSearch();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(prefs.getBoolean("bypassActionRec", true));
        controller.onSearchDeclined();
        assertEquals("no stored search: placeholder", 6, shadowOf(app).getNextStartedActivity().getIntExtra("screen_type", 0));
        assertEquals(Arrays.asList("accepted", "declined", "ERROR_SERVER_NO_RESULT", "declined", "ERROR_NETWORK", "declined"), heard);
    }
}
