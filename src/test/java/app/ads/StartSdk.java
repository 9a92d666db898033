/*
 * Reads the call kind and number from system properties and starts SdkServer. It sets the manifest
 * metadata, permissions, overlay permission and server address, then sends INITSDK and the
 * phone-state broadcasts for that call, each through send. send waits past the config date, then
 * calls settle, which runs the main looper, the communication exchanges and the joins on the
 * worker threads, and records the overlay text into wic. Last it takes the final CallerIdActivity
 * intent, prints its extras in sorted order and renders that screen to a PNG; the server is
 * stopped in the finally block.
 */
package app.ads;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calldorado.CalldoradoEventsManager;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.service.CalldoradoCommunicationService;
import com.calldorado.android.ui.CallerIdActivity;
import com.calldorado.android.ui.wic.WICLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import server.SdkServer;

/**
 * The start command (see README): starts the SDK under Robolectric as a phone and its host app would,
 * against the server stand-in, plays one call (-Dcall=answered|missed|outgoing, -Dnumber=...) through
 * the start receiver and prints what came back. Robolectric only records started services and
 * activities, so this plays the system's part: it runs the communication service and CallerIdActivity,
 * and joins the SDK's worker threads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartSdk {
    /** The names of the SDK's worker threads that wait for a search. */
    private static final List<String> WORKERS = Arrays.asList("ShowServerSearchOnWIC",
            "startActivityAfterSuccessfulIncomingCall", "startActivityAfterSuccessfulOutgoingCall",
            "StartThreadAfterMissedCall", "startNoResultActivity");
    private Application app;
    private ClientConfig config;
    /**
     * Stays "nothing" when no settle round finds an overlay window.
     */
    private String wic = "nothing";

    @Test
    public void start() throws Exception {
        String call = System.getProperty("call", "answered");
        String number = System.getProperty("number", "+4570201234");
        // Checked before the server starts, so an unknown value fails without side effects.
        if (!Arrays.asList("answered", "missed", "outgoing").contains(call)) {
            throw new IllegalArgumentException("-Dcall is answered, missed or outgoing, not " + call);
        }
        app = RuntimeEnvironment.getApplication();
        SdkServer server = new SdkServer();
        String address = server.start();
        try {
            Bundle meta = new Bundle();
            meta.putString("com.calldorado.AccountId", "start-account");
            meta.putString("com.calldorado.AppId", "start-app");
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
            ShadowSettings.setCanDrawOverlays(true);
            config = ServiceRegistry.getInstance(app).getClientConfig();
            config.setServerAddress(new ServerAddressParser("0", Collections.singletonList(address)));
            System.out.println("Server stand-in at " + address);

            send(new Intent("com.calldorado.android.intent.INITSDK"));
            System.out.println("Config: clid=" + config.getClid() + ", account=" + config.getAccountId() + ", app=" + config.getAppId()
                    + ", server=" + config.getServerAddress().getHosts());

            // Outgoing call: NEW_OUTGOING_CALL with the number, then OFFHOOK with no incoming
            // number. A missed call is RINGING then IDLE; an answered call adds OFFHOOK between
            // them.
            if (call.equals("outgoing")) {
                send(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
                state(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
            } else {
                state(TelephonyManager.EXTRA_STATE_RINGING, number);
                if (call.equals("answered")) {
                    state(TelephonyManager.EXTRA_STATE_OFFHOOK, number);
                }
            }
            Thread.sleep(1500); // the call lasts a moment
            // Only incoming calls carry the number in the IDLE broadcast.
            state(TelephonyManager.EXTRA_STATE_IDLE, call.equals("outgoing") ? null : number);
            System.out.println("WIC showed: " + wic);

            Intent screen = null;
            // Drains every recorded started activity and keeps the last CallerIdActivity intent.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (CallerIdActivity.class.getName().equals(i.getComponent().getClassName())) {
                    screen = i;
                }
            }
            if (screen == null) {
                System.out.println("Caller-ID screen: not started");
                return;
            }
            System.out.println("Caller-ID Intent: " + screen.getComponent().getClassName());
            // The TreeSet sorts the extra keys, so they print in the same order on every run.
            for (String key : new TreeSet<>(screen.getExtras().keySet())) {
                System.out.println("  " + key + " = " + screen.getExtras().get(key));
            }
            System.out.println("Caller-ID screen PNG: " + render(screen, call));
        } finally {
            server.stop();
        }
    }

    /** A broadcast through the start receiver, then what the SDK started and the threads it left. */
    private void send(Intent intent) throws Exception {
        // A handler made in the same millisecond as the stored config would take it as stale.
        while (System.currentTimeMillis() <= config.getConfigDate().getTime()) {
            // Sleeps 1 ms per check until the clock has passed the stored config's date.
            Thread.sleep(1);
        }
        new SdkReceiver().onReceive(app, intent);
        settle();
    }

    private void state(String state, String number) throws Exception {
        // A null number still puts the incoming-number key, with a null value.
        send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    private void settle() throws Exception {
        // Done three times so that services, threads and looper tasks started by one round's work
        // are also run and joined in the next round.
        for (int round = 0; round < 3; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
                if (s.getComponent().getClassName().equals(CalldoradoCommunicationService.class.getName())) {
                    CalldoradoCommunicationService.exchange(app, s.getExtras());
                }
            }
            // Copies IntentHandler.threads into a new list, because the threads found by name and
            // the search and upload threads are added to it.
            ArrayList<Thread> workers = new ArrayList<>(IntentHandler.threads);
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (WORKERS.contains(t.getName())) {
                    workers.add(t);
                }
            }
            if (SearchHandler.lastSearch != null) {
                workers.add(SearchHandler.lastSearch);
            }
            if (CalldoradoEventsManager.getInstance().getUpload() != null) {
                workers.add(CalldoradoEventsManager.getInstance().getUpload());
            }
            for (Thread t : workers) {
                // Each join waits up to 10 s; a thread still running after that is left alone and
                // the round goes on.
                t.join(10000);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Reads the overlay only after the looper has run the work posted by the joined
            // threads.
            readWic();
        }
    }

    /** Keeps the last text the overlay showed: its name, number and place lines. */
    private void readWic() {
        // Scans every window that Robolectric's window manager holds; a later window with an
        // overlay overwrites what an earlier one set.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            WICLayout layout = find(v);
            if (layout != null) {
                // Children 0, 1 and 3 are read as the name, number and place lines; each must be a
                // TextView or the cast throws.
                wic = "name=" + text(layout, 0) + ", number=" + text(layout, 1) + ", place=" + text(layout, 3);
            }
        }
    }

    /**
     * Depth-first search that returns the first WICLayout found, or null.
     */
    private static WICLayout find(View v) {
        if (v instanceof WICLayout) {
            return (WICLayout) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WICLayout found = find(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String text(WICLayout layout, int line) {
        return "\"" + ((TextView) layout.getChildAt(line)).getText() + "\"";
    }

    /** Opens the caller-ID screen from its Intent and draws it into a PNG. */
    private String render(Intent screen, String call) throws Exception {
        // setup() takes the activity through create, start and resume with the screen intent as
        // its launch intent.
        Activity activity = Robolectric.buildActivity(CallerIdActivity.class, screen).setup().get();
        // Past the 3.5 s of a banner that slides in over the screen when it opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        View root = activity.getWindow().getDecorView();
        // Measured and laid out at exactly 1080×1920, matching the bitmap, so the whole decor view
        // is drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Named after the call kind under target/; the parent folder is created when missing.
        File png = new File("target/caller-id-" + call + ".png").getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png.getPath();
    }
}
