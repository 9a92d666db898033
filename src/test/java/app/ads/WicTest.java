/*
 * Plays calls from a phone contact through SdkReceiver and checks the in-call overlay window: when
 * it shows, where it is placed, how dragging and swiping act on it, and when it hides by itself.
 * setUp points the server at a closed port and applies a config with a clid. It also grants the
 * overlay and contacts permissions, sets a SIM operator and installs CallFlowTest.Phone as the
 * contacts provider. The helpers read the overlay from the last window that Robolectric's window
 * manager holds: that window is the container, its first child is the WICLayout, and its layout
 * params give the position.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.calldorado.android.ClientConfig;
import com.calldorado.android.XMLAttributes;
import com.calldorado.android.ui.wic.WICLayout;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The in-call overlay, played through the start receiver with a call from a phone contact. */
@RunWith(RobolectricTestRunner.class)
public class WicTest {
    private static final String CONTACT = "+4512345678";
    private Application app;
    private ClientConfig config;
    private WindowManager wm;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        config = ServiceRegistry.getInstance(app).getClientConfig();
        // a closed local port: nothing here may reach a server
        config.setServerAddress(new ServerAddressParser("0", Collections.singletonList("http://127.0.0.1:1/")));
        // Applies a config with a clid before every test; send then waits until the clock has
        // passed that config's date.
        config.applyConfig(ConfigParser.fromJson(new JSONObject().put("clid", "c-1")));
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("23801");
        // the phone's contacts: CONTACT is "Mum"
        Robolectric.setupContentProvider(CallFlowTest.Phone.class, ContactsContract.AUTHORITY);
    }

    private void send(Intent intent) throws Exception {
        while (System.currentTimeMillis() <= config.getConfigDate().getTime()) {
            Thread.sleep(1); // a handler made in the millisecond the config was stored finds it stale
        }
        new SdkReceiver().onReceive(app, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void state(String state) throws Exception {
        // Every phone-state broadcast in these tests carries CONTACT as the incoming number.
        send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, CONTACT));
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private ViewGroup container() {
        // Takes the newest window and throws when no window is shown.
        return (ViewGroup) windows().get(windows().size() - 1);
    }

    private WICLayout wic() {
        return (WICLayout) container().getChildAt(0);
    }

    private WindowManager.LayoutParams params() {
        return (WindowManager.LayoutParams) container().getLayoutParams();
    }

    private void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A touch gesture on the overlay through (x, y) points, dt ms apart. */
    private void touch(long dt, int... xy) {
        // All events share down time t, and point k is sent at t + k·dt. The first point is DOWN,
        // the last is UP and those between are MOVE. For example, touch(1000, 100,100, 100,300,
        // 100,300) sends DOWN at (100,100) at t, MOVE to (100,300) at t+1000 and UP at t+2000.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            container().dispatchTouchEvent(MotionEvent.obtain(t, t + i / 2 * dt, action, xy[i], xy[i + 1], 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void shownDuringCallWhenOverlaysAllowedAndHiddenAtIdle() throws Exception {
        // Without overlay permission a ringing call adds no window, and neither does a show called
        // after the call went IDLE.
        ShadowSettings.setCanDrawOverlays(false);
        state("RINGING");
        assertTrue(windows().isEmpty());
        state("IDLE");
        // a late show after the call has ended builds nothing
        ServiceRegistry.getInstance(app).getWicManager().show(app, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(windows().isEmpty());

        ShadowSettings.setCanDrawOverlays(true);
        state("RINGING");
        assertEquals(1, windows().size());
        assertEquals("Mum", wic().getMainLine());
        assertEquals(View.VISIBLE, wic().getVisibility());
        assertEquals(1f, wic().getAlpha(), 0f); // faded in once placed
        state("IDLE");
        idleFor(1000);
        assertTrue(windows().isEmpty()); // hidden, and its window removed

        // the ended call's auto-hide, falling due as the next call rings, leaves the new overlay up
        ShadowSystemClock.advanceBy(Duration.ofSeconds(XMLAttributes.getInstance(app).getWicHideSeconds()));
        state("RINGING");
        assertEquals(1, windows().size());
        assertEquals(View.VISIBLE, wic().getVisibility());
    }

    @Test
    public void placedByWindowPositionOrSavedDrag() throws Exception {
        // BOTTOM is placed with TOP gravity and y = display height − status bar − overlay height,
        // which puts the overlay's lower edge at the bottom of the screen.
        send(new Intent("com.calldorado.android.intent.WIC_POSITION").putExtra("wicPosition", XMLAttributes.WindowPosition.BOTTOM.getValue()));
        assertEquals(XMLAttributes.WindowPosition.BOTTOM.getValue(), config.getWindowPosition());
        state("RINGING");
        assertEquals(Gravity.TOP, params().gravity);
        assertEquals(wm.getDefaultDisplay().getHeight() - ScreenUtils.getStatusBarHeight(app) - wic().getHeight(), params().y);
        state("IDLE");

        config.setWindowPosition(XMLAttributes.WindowPosition.CENTER.getValue());
        state("RINGING");
        assertEquals(Gravity.CENTER, params().gravity);
        state("IDLE");

        // A saved drag position takes precedence over the window position: gravity TOP and y 123.
        config.setWicPosition(123);
        config.setWicPositionMoved(true);
        state("RINGING");
        assertEquals(Gravity.TOP, params().gravity);
        assertEquals(123, params().y);
    }

    @Test
    public void dragMovesOverlayAndSavesPositionOnRelease() throws Exception {
        state("RINGING");
        // Dragging from y 100 to 300 moves the window down by 200. On release, the top on screen
        // minus the status bar height is saved as the window Y, with the flag showing that it came
        // from the overlay.
        touch(1000, 100, 100, 100, 300, 100, 300);
        assertEquals(200, params().y);
        int[] location = new int[2];
        container().getLocationOnScreen(location);
        assertEquals(location[1] - ScreenUtils.getStatusBarHeight(app), config.getWindowY());
        assertTrue(config.isCfgWindowLastLocationSetFromWIC());
        assertEquals(View.VISIBLE, wic().getVisibility());

        // on the lock screen the position goes under its own key
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        touch(1000, 100, 300, 100, 350, 100, 350);
        container().getLocationOnScreen(location);
        assertEquals(location[1] - ScreenUtils.getStatusBarHeight(app), config.getLockscreenWindowY());
        assertEquals(200 - ScreenUtils.getStatusBarHeight(app), config.getWindowY());
    }

    @Test
    public void sidewaysSwipePastHalfWidthOrFlingDismisses() throws Exception {
        state("RINGING");
        int half = wm.getDefaultDisplay().getWidth() / 2;
        // Moving from x 10 to half travels half − 10, short of half the width, so the overlay
        // slides back to 0. Moving to half + 20 travels half + 10, past half, so it is dismissed.
        touch(1000, 10, 100, half, 100, half, 100); // not past half: slides back
        idleFor(1000);
        assertEquals(0f, wic().getTranslationX(), 0f);
        assertEquals(View.VISIBLE, wic().getVisibility());

        touch(1000, 10, 100, half + 20, 100, half + 20, 100);
        idleFor(1000);
        assertTrue(windows().isEmpty()); // hidden, and its window removed
        state("IDLE");

        state("RINGING");
        // A 190 px move in 20 ms counts as a fling: it dismisses the overlay and raises the
        // WIC_FLING stat to 1.
        touch(10, 10, 100, 60, 100, 200, 100);
        idleFor(1000);
        assertTrue(windows().isEmpty()); // hidden, and its window removed
        assertEquals(1, app.getSharedPreferences("com.calldorado.stats.receiver.shared_preferences", 0).getInt(StatsConstants.WIC_FLING, 0));
    }

    @Test
    public void hidesAfterThemeSecondsOrConfiguredDelay() throws Exception {
        int seconds = XMLAttributes.getInstance(app).getWicHideSeconds();
        state("RINGING"); // its fade-in advances the clock a little
        // Because the fade-in has already advanced the clock, the overlay is still visible at one
        // second before the hide delay and gone one second later.
        idleFor(seconds * 1000L - 1000);
        assertEquals(View.VISIBLE, wic().getVisibility());
        idleFor(1000);
        assertTrue(windows().isEmpty()); // hidden, and its window removed
        state("IDLE");

        // A configured wicHideDelay of the theme's seconds + 5 replaces the theme value: the
        // overlay is still visible at seconds + 1 s and gone 4 s after that.
        config.applyConfig(ConfigParser.fromJson(new JSONObject().put("clid", "c-1").put("wicHideDelay", seconds + 5)));
        state("RINGING");
        idleFor(seconds * 1000L + 1000);
        assertEquals(View.VISIBLE, wic().getVisibility());
        idleFor(4000);
        assertTrue(windows().isEmpty()); // hidden, and its window removed
    }
}
