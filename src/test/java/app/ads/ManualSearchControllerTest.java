package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import com.calldorado.android.ClientConfig;
import com.calldorado.android.ad.AdLoadingService;
import com.calldorado.android.ui.CallerIdActivity;
import com.calldorado.data.Search;
import com.calldorado.manual_search.CDOSearchProcessListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ManualSearchControllerTest {

    @Test
    public void eachOutcomeReachesTheHostAndDeclinedOrNoResultOpenTheCallerIdScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ClientConfig config = ServiceRegistry.getInstance(app).getClientConfig();
        SharedPreferences prefs = app.getSharedPreferences("calldorado", 0);
        final List<String> heard = new ArrayList<>();
        ManualSearchController controller = ManualSearchController.getInstance(app);
        controller.setSearchListener(new CDOSearchProcessListener() {
            public void a() { heard.add("accepted"); }
            public void b() { heard.add("declined"); }
            public void a(String reason) { heard.add(reason); }
        });

        controller.onSearchAccepted();
        Intent ads = shadowOf(app).getNextStartedService();
        assertEquals(AdLoadingService.class.getName(), ads.getComponent().getClassName());
        assertEquals("SEARCH_INTENT", ads.getStringExtra("trigger"));

        config.n(true);
        controller.onSearchDeclined();
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(CallerIdActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("no stored search: placeholder", 6, shown.getIntExtra("screen_type", 0));
        assertFalse(prefs.getBoolean("bypassActionRec", true));

        config.a(Search.a(new JSONObject("{\"code\":0,\"items\":[{\"name\":\"Pizza Roma\",\"business\":true,"
                + "\"phones\":[{\"number\":\"+4512345678\"}]}]}")));
        controller.onSearchFailed("ERROR_SERVER_NO_RESULT");
        shown = shadowOf(app).getNextStartedActivity();
        assertEquals(1, shown.getIntExtra("screen_type", 0));
        assertTrue(shown.getBooleanExtra("isBusiness", false));
        assertTrue(shown.getStringExtra("search").contains("Pizza Roma"));

        config.a(Search.a(new JSONObject("{\"code\":100}")));
        controller.onSearchDeclined();
        assertEquals("unknown number: placeholder", 6, shadowOf(app).getNextStartedActivity().getIntExtra("screen_type", 0));

        ServiceRegistry.getInstance(app).getPhoneStateData().setPhoneState(2);
        controller.onSearchDeclined();
        assertNull("no screen during a call", shadowOf(app).getNextStartedActivity());
        config.n(true);
        controller.onSearchFailed("ERROR_NETWORK");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(prefs.getBoolean("bypassActionRec", true));
        assertEquals(Arrays.asList("accepted", "declined", "ERROR_SERVER_NO_RESULT", "declined", "declined", "ERROR_NETWORK"), heard);
    }
}
