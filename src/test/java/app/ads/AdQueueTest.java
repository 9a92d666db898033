/*
 * Checks AdQueue's ordering, eviction and expiry on the queue owned by a service that Robolectric
 * creates for each test. Results are added through the service and read back as priorities in
 * iteration order. The profile's "call" timeout of 0 is what the second test expects to expire
 * CALL results at once, while SEARCH results stay for the "default" 3600.
 */
package app.ads;

import static org.junit.Assert.assertEquals;

import com.calldorado.android.ad.AdLoadingService;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdQueueTest {
    private AdLoadingService service;
    private AdQueue queue;
    private AdProfile profile;

    @Before
    public void setUp() throws Exception {
        service = Robolectric.buildService(AdLoadingService.class).create().get();
        queue = service.getAdQueue();
        profile = new AdProfile(new JSONObject("{\"timeout\":{\"call\":0,\"default\":3600}}"));
    }

    private AdResult add(boolean fill, int priority, AdResult.LoadTrigger trigger) {
        // Stamped with the current time, so whether the result expires depends only on its
        // trigger's timeout.
        AdResult result = new AdResult(null, fill, System.currentTimeMillis(), priority, profile, trigger);
        queue.addAd(service, result);
        return result;
    }

    private ArrayList<Integer> priorities() {
        ArrayList<Integer> priorities = new ArrayList<>();
        for (AdResult result : queue) {
            priorities.add(result.getPriority());
        }
        return priorities;
    }

    @Test
    public void keepsItsCapacityReplacingFailuresThenLowerPriorities() {
        add(true, 2, AdResult.LoadTrigger.SEARCH);
        add(false, 50, AdResult.LoadTrigger.SEARCH);
        add(true, 1, AdResult.LoadTrigger.SEARCH); // the failure goes first
        // Only two of the three are kept, and iteration lists the lower priority number first.
        assertEquals("[1, 2]", priorities().toString());
        add(false, 50, AdResult.LoadTrigger.SEARCH); // lower than all: dropped
        add(true, 0, AdResult.LoadTrigger.SEARCH); // replaces the lowest
        assertEquals("[0, 1]", priorities().toString());
        // pollAd hands out the lowest number first, the same order iteration shows.
        assertEquals(0, queue.pollAd().getPriority());
    }

    @Test
    public void dropsResultsWhoseTriggerTimeoutHasPassed() {
        add(true, 1, AdResult.LoadTrigger.CALL); // expires at once
        add(true, 2, AdResult.LoadTrigger.SEARCH);
        add(true, 3, AdResult.LoadTrigger.SEARCH);
        // The CALL result is gone after the later adds, leaving only the two SEARCH results.
        assertEquals("[2, 3]", priorities().toString());
    }
}
