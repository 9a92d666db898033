/*
 * Checks public helpers under Robolectric, one test per helper: ending a call, muting the ringer,
 * reading SIM fields, broadcasting an event, notifying observers, and the view animation's matrix.
 * Each test calls the helper directly and reads the outcome back from Robolectric's shadows, such
 * as recorded broadcasts, audio stream state, the subscription manager and the drawn
 * transformation. The tests share only the application object held in a field.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.SubscriptionManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the most recent broadcast with the given action, because the reduce keeps the later
     * of each pair and so ends on the last match; it returns null when no broadcast with that
     * action was sent.
     */
    private Intent lastBroadcast(String action) {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).reduce((a, b) -> b).orElse(null);
    }

    @Test
    public void endCallGoesThroughTheTelecomServiceListedModelsPressTheHeadsetButton() {
        // With the default build model, endCall is expected to return true and to send no
        // media-button broadcast.
        assertTrue(PhoneStateData.endCall(app));
        assertNull(lastBroadcast(Intent.ACTION_MEDIA_BUTTON));

        // For this model endCall returns false and broadcasts a headset-hook key press instead; if
        // no such broadcast was sent, the chained getParcelableExtra call throws and the test
        // fails.
        ShadowBuild.setModel("LG-P500");
        assertFalse(PhoneStateData.endCall(app));
        KeyEvent press = lastBroadcast(Intent.ACTION_MEDIA_BUTTON).getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        assertEquals(KeyEvent.KEYCODE_HEADSETHOOK, press.getKeyCode());
    }

    @Test
    public void setMutedMutesTheRingerAndNeverUndoesAMuteSetElsewhere() {
        AudioManager audio = (AudioManager) app.getSystemService(AudioManager.class);
        PhoneStateData data = new PhoneStateData(app);
        data.setMuted(true);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_RING));
        data.setMuted(false);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_RING));

        // The ring stream is muted outside PhoneStateData here, and the following setMuted(true)
        // then setMuted(false) pair is expected to leave it muted, so setMuted(false) must only
        // undo a mute that setMuted itself applied.
        audio.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_MUTE, 0);
        data.setMuted(true);
        data.setMuted(false);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_RING));
    }

    @Test
    public void simFieldsSkipASimWithoutServiceAndTheListenerIsRegisteredOnce() throws Exception {
        ShadowSubscriptionManager subscriptions = shadowOf(app.getSystemService(SubscriptionManager.class));
        // Two active SIMs: id 1 has the carrier name "No service" and id 2 a named carrier. The
        // asserts expect field 0 to read "238" from the second SIM, fields 1 and 2 to read "26"
        // and "us" from the first, and field 3 to be null.
        subscriptions.setActiveSubscriptionInfoList(Arrays.asList(
                SubscriptionInfoBuilder.newBuilder().setId(1).setMcc("310").setMnc("26").setCountryIso("us")
                        .setCarrierName("No service").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setMcc("238").setMnc("2").setCountryIso("dk")
                        .setCarrierName("Carrier").buildSubscriptionInfo()));
        SimInfoHelper helper = new SimInfoHelper();
        assertEquals("238", helper.getSimField(app, 0));
        assertEquals("26", helper.getSimField(app, 1));
        assertEquals("us", helper.getSimField(app, 2));
        assertNull(helper.getSimField(app, 3));

        SimInfoHelper fresh = new SimInfoHelper();
        fresh.registerSubscriptionListener(app);
        // Reads the private listener by reflection so the second registration can be checked to
        // keep the same object; renaming that field breaks this test.
        Field field = SimInfoHelper.class.getDeclaredField("listener");
        field.setAccessible(true);
        Object listener = field.get(fresh);
        fresh.registerSubscriptionListener(app);
        assertTrue(fresh.isListening());
        assertSame(listener, field.get(fresh));
        // Confirms that the kept listener is the one registered with the subscription manager.
        assertTrue(subscriptions.hasOnSubscriptionsChangedListener((SubscriptionManager.OnSubscriptionsChangedListener) listener));
    }

    @Test
    public void broadcastEventAndChangeNotifier() {
        // The activity is built but never created; it only serves as the Context for the
        // broadcast.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        EventBroadcaster.broadcastEvent(activity, "aftercall_shown");
        assertEquals("aftercall_shown", lastBroadcast("fabricReportEvents").getStringExtra("event"));

        final List<Object> seen = new ArrayList<>();
        ChangeNotifier notifier = new ChangeNotifier();
        // The observer records each argument. The test expects notifyObservers to deliver nothing
        // until markChanged has been called, so only "changed" arrives.
        notifier.addObserver((o, arg) -> seen.add(arg));
        notifier.notifyObservers("unchanged");
        notifier.markChanged();
        notifier.notifyObservers("changed");
        assertEquals(Arrays.asList((Object) "changed"), seen);
    }

    @Test
    public void viewTransformAnimationMovesAndScalesTheViewAroundItsCenter() {
        FrameLayout parent = new FrameLayout(app);
        View view = new View(app);
        parent.addView(view);
        // Places the view at left 40 with width 100 and height 50, so its own center is at x 50 in
        // view coordinates.
        view.layout(40, 0, 140, 50);
        // of() attaches the animation to the view and returns that same instance on a second call.
        ViewTransformAnimation anim = ViewTransformAnimation.of(view);
        assertSame(anim, view.getAnimation());
        assertSame(anim, ViewTransformAnimation.of(view));

        // setX(50) with the view's left at 40 gives a translation of 10.
        anim.setX(50);
        assertEquals(10f, anim.getTranslationX(), 0f);
        // Worked through the matrix in view coordinates with the pivot at the center, x 50: point
        // 0 maps to 50 + (0 − 50)·2 + 10 = −40, and point 50 maps to 50 + 10 = 60, so the scale
        // acts around the center and the translation is added after it.
        anim.setScaleX(2f);
        anim.setAlpha(0.5f);
        Transformation t = new Transformation();
        anim.getTransformation(0, t);
        float[] points = {0, 0, 50, 0};
        t.getMatrix().mapPoints(points);
        assertEquals(-40f, points[0], 0.01f);
        assertEquals(60f, points[2], 0.01f);
        // The alpha set on the animation is passed straight into the Transformation.
        assertEquals(0.5f, t.getAlpha(), 0f);
    }
}
