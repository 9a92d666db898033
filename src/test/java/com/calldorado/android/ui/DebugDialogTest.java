/*
 * Checks DebugDialog against one AdLoadingService instance, which Robolectric hands out for every
 * bind to that service. The dialog must list the service's queue and buffer and update when
 * onResult delivers a new result. It must write the force-nofill box and the timeout field into
 * ClientConfig and the service, and stop listening and unbind once dismissed, even when dismissed
 * before its connection arrived. The later part sends a phone-state broadcast through SdkReceiver
 * and replays the recorded service start by hand, to show that force-nofill changes what a real
 * waterfall queues.
 */
package com.calldorado.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.ads.AdProfile;
import app.ads.AdProfileList;
import app.ads.AdResult;
import app.ads.AdZoneList;
import app.ads.BannerStorage;
import app.ads.ConfigParser;
import app.ads.SdkReceiver;
import app.ads.ServerAddressParser;
import app.ads.ServiceRegistry;

import com.calldorado.android.ClientConfig;
import com.calldorado.android.ad.AdLoadingService;
import com.calldorado.android.ad.adaptor.FlurryLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The debug dialog over an activity, bound to AdLoadingService. */
@RunWith(RobolectricTestRunner.class)
public class DebugDialogTest {

    /**
     * Collects the view and all its descendants depth-first, each parent before its children.
     */
    private static List<View> views(View view, List<View> out) {
        out.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    /**
     * Joins every TextView's text, buttons and edit fields included, with '|', so a check such as
     * "Buffersize = 1|" matches a whole text rather than a prefix.
     */
    private static String texts(DebugDialog dialog) {
        StringBuilder sb = new StringBuilder();
        for (View v : views(dialog.getWindow().getDecorView(), new ArrayList<View>())) {
            if (v instanceof TextView) {
                sb.append(((TextView) v).getText()).append('|');
            }
        }
        return sb.toString();
    }

    /**
     * Returns the first view of the type in tree order, or null; with several matches only the
     * first is ever found.
     */
    private static <T> T find(DebugDialog dialog, Class<T> type) {
        for (View v : views(dialog.getWindow().getDecorView(), new ArrayList<View>())) {
            if (type.isInstance(v)) {
                return type.cast(v);
            }
        }
        return null;
    }

    /** Enters text in the timeout field and presses its Ok. */
    private static void timeout(DebugDialog dialog, String text) {
        find(dialog, EditText.class).setText(text);
        for (View v : views(dialog.getWindow().getDecorView(), new ArrayList<View>())) {
            if (v instanceof Button && "Ok".contentEquals(((Button) v).getText())) {
                v.performClick();
            }
        }
        // Runs the main-looper work the click queued before the test reads the config.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A phone-state broadcast through the receiver, then the AdLoadingService start it asked for, run as the system would. */
    private static AdResult waterfall(Application app, AdLoadingService service, String state) {
        new SdkReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        Intent started;
        while (!(started = shadowOf(app).getNextStartedService()).hasExtra("trigger")) { } // the dialog's binds are recorded too
        // Clears the queue so pollAd returns this waterfall's result and not one left from earlier
        // in the test.
        service.getAdQueue().clear();
        // The recorded start is delivered by hand to the same instance the dialog is bound to.
        service.onStartCommand(started, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return service.getAdQueue().pollAd();
    }

    @Test
    public void dialogListsTheQueueAndWritesSettingsToConfigAndService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ClientConfig config = ServiceRegistry.getInstance(app).getClientConfig();
        AdLoadingService service = Robolectric.buildService(AdLoadingService.class).create().get();
        // Every bindService to AdLoadingService gets this instance's binder, so the dialog reads
        // the same queue the test feeds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AdLoadingService.class), service.onBind(null));
        AdProfile profile = new AdProfile(new JSONObject("{\"clickzone\":\"aftercall\",\"timeout\":{\"default\":60}}"));
        // first is built as a fill and second as a nofill, going by the boolean; both share one
        // profile.
        AdResult first = new AdResult(new FlurryLoader(app, profile), true, System.currentTimeMillis(), 1, profile, AdResult.LoadTrigger.CALL);
        AdResult second = new AdResult(new FlurryLoader(app, profile), false, System.currentTimeMillis(), 2, profile, AdResult.LoadTrigger.SEARCH);
        // Only first is in the queue before any dialog opens, so the first listing must show it
        // with a buffer size of 1.
        service.onResult(first);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // closed is dismissed without idling the looper, so its connection callback hasn't run
        // yet; the next check needs the bind undone anyway.
        DebugDialog closed = new DebugDialog(activity);
        closed.show();
        closed.dismiss(); // before its connection came
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        // Runs whatever that first bind left pending before the second dialog opens.
        shadowOf(Looper.getMainLooper()).idle();

        DebugDialog dialog = new DebugDialog(activity);
        dialog.show();
        // The lists fill only after idling, because the connection is delivered through the main
        // looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Passing texts(dialog) as the message prints the whole dialog text when the check fails.
        assertTrue(texts(dialog), texts(dialog).contains("Ad buffer item = " + first.describe(app)));
        assertTrue(texts(dialog).contains("Buffersize = 1|"));
        service.onResult(second); // a new waterfall result reaches the open dialog (AdStateListener)
        assertTrue(texts(dialog).contains("Ad queue buffer length is=2"));
        assertTrue(texts(dialog).contains(second.describe(app)));

        assertFalse(config.isForceNoFill());
        // Clicking the only checkbox sets force-nofill in ClientConfig at once, with no Ok needed.
        find(dialog, CheckBox.class).performClick();
        assertTrue("Force nofill", config.isForceNoFill());

        timeout(dialog, "-"); // not a number yet: nothing changes
        assertEquals(0, config.getDebugAdTimeout());
        timeout(dialog, "7");
        assertEquals(7, config.getDebugAdTimeout());
        assertEquals("the service got it", "Debug time updated=7", ShadowToast.getTextOfLatestToast());
        // describe is read fresh, so first's text shows the timeout set after first was created.
        assertTrue("the queue shows the new timeout", first.describe(app).contains("ad timeout=7sec."));

        dialog.setDisplayedAd(first);
        assertTrue(texts(dialog).contains("Displayed ad info=|" + first.describe(app) + "|"));
        // With no displayed ad, "No ad" takes the place of a description.
        dialog.setDisplayedAd(null);
        assertTrue(texts(dialog).contains("Displayed ad info=|No ad|"));

        // a call's waterfall, to a zone whose profile fills, fills nothing while the box is ticked
        config.setServerAddress(new ServerAddressParser("0", Collections.singletonList("http://127.0.0.1:1/"))); // no server
        config.applyConfig(ConfigParser.fromJson(new JSONObject("{\"clid\":\"c-1\"}"))); // a registered client
        while (System.currentTimeMillis() <= config.getConfigDate().getTime()) {
            Thread.sleep(1); // a handler made in the millisecond the config was stored finds it stale
        }
        // Profiles and zones go to the registry's BannerStorage, where the waterfall's zone is
        // looked up.
        BannerStorage storage = ServiceRegistry.getInstance(app).getBannerStorage();
        storage.setProfiles(AdProfileList.fromJson(new JSONObject("{\"profiles\":[{\"name\":\"p\",\"network\":\"flurry\",\"apikey\":\"K\",\"adunit\":\"s\"}]}")));
        // The zone name is CALL_ZONE in AdLoadingServiceTest; its only profile, p, has a key and
        // an ad unit, so it would fill if nofill were not forced.
        storage.setZones(AdZoneList.fromJson(new JSONObject("{\"zones\":[{\"zone\":\"completed_in_phonebook_business_bottom\",\"profiles\":[\"p\"]}]}")));
        AdResult forced = waterfall(app, service, "RINGING");
        assertFalse(forced.isFill());
        // While the box is ticked, the result is a nofill whose description names the forced
        // cause, and the queue is left empty.
        assertTrue(forced.describe(app), forced.describe(app).contains("nofill cause=nofill forced"));
        assertTrue(service.getAdQueue().isEmpty());
        find(dialog, CheckBox.class).performClick();
        assertFalse(config.isForceNoFill());
        // Unticking clears the flag, so the IDLE that ends the same call is expected to fill from
        // p.
        assertTrue("cleared: the call's end fills", waterfall(app, service, "IDLE").isFill());
        dialog.dismiss();
        assertTrue("the dialog's and the Ok's connections are unbound", shadowOf(app).getBoundServiceConnections().isEmpty());

        DebugDialog again = new DebugDialog(activity);
        again.show();
        shadowOf(Looper.getMainLooper()).idle();
        again.dismiss(); // once connected
        String shown = texts(again);
        service.onResult(second); // no longer reaches the closed dialog
        // The text snapshot taken at dismissal must stay the same, so a dismissed dialog no longer
        // gets results from onResult.
        assertEquals(shown, texts(again));
    }
}
