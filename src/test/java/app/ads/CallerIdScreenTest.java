/*
 * Drives the caller-ID activity through the same start path the phone-state receiver uses, then
 * checks the text, avatar, rating bar and banners it renders. setUp seeds the shared phone-state
 * data with a successful incoming call from NUMBER at the current time, so every open call sees
 * that number and call time. open asks PhoneStateReceiver to start the screen and builds the
 * activity from the intent it recorded. views, find and texts walk the decor tree to locate
 * widgets and read labels, and png renders the screen to a bitmap, saves it and asserts that
 * something dark was drawn. The banner tests advance the main looper by fixed durations to observe
 * the slide-in, the timed dismissal and a click-driven removal.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calldorado.android.ClientConfig;
import com.calldorado.android.ui.CallerIdActivity;
import com.calldorado.android.ui.views.CircleImageView;
import com.calldorado.android.ui.views.CircleRelativeViewgroup;
import com.calldorado.android.ui.views.CustomRatingBar;
import com.calldorado.android.ui.views.SvgFontView;
import com.calldorado.data.ReEngagement;
import com.calldorado.data.Search;

import core.LetterDrawable;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The caller-ID screen as the call flow opens it, its banners, and the PNGs of its cases (target/callerid-*.png). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CallerIdScreenTest {
    /**
     * Every case calls from this number; the server JSON, the contact search and the block row all
     * reuse it so that they match the call set up below.
     */
    private static final String NUMBER = "+4533221100";
    private Application app;
    private ClientConfig config;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The config comes from the registry singleton the screen also uses, so values the screen
        // writes are visible here and values set here reach the screen.
        config = ServiceRegistry.getInstance(app).getClientConfig();
        PhoneStateData state = ServiceRegistry.getInstance(app).getPhoneStateData();
        state.setPhoneNumber(NUMBER);
        state.setIncoming(true);
        state.setLastCallSuccessful(true);
        // The "Incoming call HH:mm" assertion formats this same stored time, so it holds whenever
        // the test runs.
        state.setTimeWhenCallWasInitiated(System.currentTimeMillis());
    }

    /** The screen PhoneStateReceiver starts after an incoming call. */
    private CallerIdActivity open(Search search, boolean inContacts) {
        // Starting through the receiver means the intent carries exactly the extras the call flow
        // produces; getNextStartedActivity pops that intent, so each open consumes one recorded
        // start.
        new PhoneStateReceiver(app).startCallerIdActivity(search, inContacts, 2, true);
        // setup() runs the create, start and resume steps, so the layout is inflated before the
        // tests inspect it.
        return Robolectric.buildActivity(CallerIdActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /**
     * Pre-order walk: a parent is added before its children, so find returns the outermost match
     * and texts lists labels in layout order; a plain view adds only itself because the loop
     * condition fails at once.
     */
    private static List<View> views(View view, List<View> out) {
        out.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    private static <T> T find(Activity a, Class<T> type) {
        for (View v : views(a.getWindow().getDecorView(), new ArrayList<View>())) {
            if (type.isInstance(v)) {
                return type.cast(v);
            }
        }
        // Returning null when no view has the type lets the tests assert that the rating bar is
        // absent.
        return null;
    }

    private static String texts(Activity a) {
        StringBuilder sb = new StringBuilder();
        for (View v : views(a.getWindow().getDecorView(), new ArrayList<View>())) {
            // SvgFontView is itself a TextView, so it must be excluded explicitly; otherwise its
            // text, such as the close button's, would come first and break the startsWith checks.
            if (v instanceof TextView && !(v instanceof SvgFontView)) {
                // The '|' after each label makes startsWith("Unknown|") match a whole label rather
                // than a prefix of a longer one.
                sb.append(((TextView) v).getText()).append('|');
            }
        }
        return sb.toString();
    }

    /** Draws the screen into target/name and checks that dark (text) pixels were drawn on it. */
    private static void png(Activity a, String name) throws Exception {
        View decor = a.getWindow().getDecorView();
        // 720x1280 px is the 360x640 dp of the @Config qualifiers at xhdpi's factor of 2;
        // measuring and laying out at exactly that size makes the drawing independent of the
        // window.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/" + name)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Counts pixels whose red+green+blue sum is under 384 (an average under 128) in the top
        // 400 rows: black text sums to 0 and counts, white sums to 765 and doesn't, so more than
        // 200 hits means dark content was drawn in the header area.
        int dark = 0;
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 720; x++) {
                int c = bitmap.getPixel(x, y);
                dark += Color.red(c) + Color.green(c) + Color.blue(c) < 384 ? 1 : 0;
            }
        }
        assertTrue(name + ": text drawn", dark > 200);
    }

    @Test
    public void screenShowsPlaceholderServerResultAndContact() throws Exception {
        // With neither a search nor a contact match, the screen must fall back to the placeholder
        // label and a letter avatar, with no rating bar.
        CallerIdActivity screen = open(null, false); // no stored search: the placeholder of the number
        // Opening the screen records when the after-call screen was created.
        assertTrue(config.getAftercallCreatedAt() > 0);
        assertTrue(texts(screen), texts(screen).startsWith("Unknown|"));
        assertTrue(texts(screen).contains("Incoming call " + new SimpleDateFormat("HH:mm").format(new Date(ServiceRegistry.getInstance(app).getPhoneStateData().getTimeWhenCallWasInitiated()))));
        assertTrue(((CircleImageView) find(screen, CircleImageView.class)).getDrawable() instanceof LetterDrawable);
        assertNull(find(screen, CustomRatingBar.class));
        png(screen, "callerid-unknown.png");

        // A server result for a business with rating 4 whose phone equals NUMBER, passed straight
        // in as the screen's search.
        screen = open(Search.fromJson(new JSONObject("{\"code\":0,\"items\":[{\"name\":\"Acme Pizza\",\"business\":true,"
                + "\"rating\":4,\"phones\":[{\"number\":\"" + NUMBER + "\"}]}]}")), false);
        assertTrue(texts(screen).startsWith("Acme Pizza|"));
        // getRating(0) reads the first item's rating, and the bar holds five children however many
        // are filled.
        assertEquals(4f, screen.getRating(0), 0f);
        assertEquals(5, find(screen, CustomRatingBar.class).getChildCount());
        assertNotNull("star avatar", find(screen, CircleRelativeViewgroup.class));
        png(screen, "callerid-server.png");

        // The contact result is stored in the config instead of being passed; open(null, true)
        // makes the screen read it from there.
        config.setContactSearch(Search.fromJson(new JSONObject("{\"code\":0,\"items\":[{\"name\":\"Ann Lee\",\"source\":\"contact\","
                + "\"phones\":[{\"number\":\"" + NUMBER + "\"}]}]}")));
        screen = open(null, true);
        assertTrue(texts(screen).startsWith("Ann Lee|"));
        assertNull(find(screen, CustomRatingBar.class));
        png(screen, "callerid-contact.png");

        // BlockDatabase is created first so the raw insert below goes into the block table it sets
        // up.
        BlockDatabase.getInstance(app);
        SQLiteDatabase db = app.openOrCreateDatabase("block.db", 0, null);
        ContentValues row = new ContentValues();
        row.put("number", NUMBER);
        db.insert("block", null, row);
        db.close();
        // The same contact search is still stored, yet the blocked row wins: the header shows the
        // default name instead of the contact's.
        screen = open(null, true);
        assertTrue("a blocked number is highlighted", texts(screen).startsWith(AppConstants.getInstance().defaultName + "|"));
        png(screen, "callerid-blocked.png");

        // In tree order the first SvgFontView is the close button, and clicking it must finish the
        // activity.
        find(screen, SvgFontView.class).performClick(); // the close button
        assertTrue(screen.isFinishing());
    }

    @Test
    public void activeReEngagementShowsActionBannerThatOpensItsDeepLink() throws Exception {
        // The re-engagement runs from one minute before now to one minute after, so it is current
        // whenever the screen looks it up.
        EventsDbHelper helper = new EventsDbHelper(app);
        long now = System.currentTimeMillis();
        new ReEngagementDao(helper.getWritableDatabase()).insert(new ReEngagement("r1", "n1", ReEngagement.Type.STATIC_TEXT,
                null, "hostapp://offer", "Try the full app", new Date(now - 60000), new Date(now + 60000), "L1", 0));
        helper.close();
        CallerIdActivity screen = open(null, false);
        // 400 ms covers the banner's slide-in, after which its text is in the view tree.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(texts(screen).contains("Try the full app"));
        png(screen, "callerid-banner.png");
        // Banners are appended to the RelativeLayout under the content frame, so its last child is
        // the newest banner.
        RelativeLayout root = (RelativeLayout) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        View banner = root.getChildAt(root.getChildCount() - 1);
        // The banner's second child is its action button.
        Button button = (Button) ((ViewGroup) banner).getChildAt(1);
        assertEquals("Open", button.getText().toString());
        button.performClick();
        assertEquals("the action opens the deep link", Uri.parse("hostapp://offer"), shadowOf(screen).getNextStartedActivity().getData());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // Clicking both starts the deep-link activity and removes the banner within the same 400
        // ms a slide takes.
        assertNull("and slides the banner out at once", banner.getParent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000)); // the timed slide-out of a removed banner is harmless
        // Neither the click nor the later timed dismissal finishes the screen itself.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void bannersSlideInAndOutAfterThreeAndAHalfSeconds() throws Exception {
        CallerIdActivity screen = open(null, false);
        RelativeLayout root = (RelativeLayout) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // showBanner adds the banner as the root's last child with a negative top margin, so it
        // starts above the visible area.
        BannerHelper.showBanner(screen, root, "Number saved");
        View banner = root.getChildAt(root.getChildCount() - 1);
        assertEquals(-ScreenUtils.toPx(50, screen), ((RelativeLayout.LayoutParams) banner.getLayoutParams()).topMargin);
        looper.idleFor(Duration.ofMillis(400));
        assertEquals("slid in", 0, ((RelativeLayout.LayoutParams) banner.getLayoutParams()).topMargin);
        // The clock stands at 3.4 s here, so the banner is still attached; the next 500 ms pass
        // the 3.5 s dismissal plus the slide-out.
        looper.idleFor(Duration.ofMillis(3000));
        assertSame("still shown at 3.4 s", root, banner.getParent());
        looper.idleFor(Duration.ofMillis(500));
        assertNull("gone after 3.5 s and the slide-out", banner.getParent());
    }
}
