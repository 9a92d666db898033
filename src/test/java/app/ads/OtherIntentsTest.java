/*
 * Sends the broadcasts a host app would send, through the manifest's receivers or straight to
 * SdkReceiver, and checks their effects on preferences, ClientConfig, started services and
 * activities, and outgoing HEARTBEAT broadcasts. setUp puts an account id into the manifest
 * metadata and stores "self" as this app's clid, so heartbeats this app sends can be told apart
 * from the ones it receives. send drains the main looper and waits for any upload thread, so all
 * effects are visible when it returns.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.calldorado.CalldoradoEventsManager;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.GoogleSyncService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class OtherIntentsTest {
    private static final String ACTION = "com.calldorado.android.intent.";
    private Application app;
    private ClientConfig config;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Bundle meta = new Bundle();
        meta.putString("com.calldorado.AccountId", "acc-1");
        // Sets the account id in the manifest metadata that the receivers read.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        config = ServiceRegistry.getInstance(app).getClientConfig();
        prefs = app.getSharedPreferences("calldorado", 0);
        // commit() writes synchronously, so the receivers see this clid at once.
        prefs.edit().putString("clid", "self").commit();
    }

    /** A broadcast to this app, as a host sends it: the manifest's filters lead it to the start receiver. */
    private void send(Intent intent) throws InterruptedException {
        // Restricting the broadcast to this package delivers it to the manifest's receivers as a
        // host's broadcast would be.
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // The upload thread is null when no upload was started, so the wait is skipped.
        Thread upload = CalldoradoEventsManager.getInstance().getUpload();
        if (upload != null) {
            upload.join(10000);
        }
    }

    /**
     * Pops started services until one of the class appears; the ones passed over are consumed.
     */
    private boolean started(Class<?> service) {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(service.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * getBroadcastIntents holds every broadcast sent so far, including those the test sends
     * itself, so a received HEARTBEAT shows up here as well.
     */
    private List<String> heartbeatClids() {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> (ACTION + "HEARTBEAT").equals(i.getAction()))
                .map(i -> i.getStringExtra("clid")).collect(Collectors.toList());
    }

    private void packages(String json) throws Exception {
        config.setPackageInfo(PackageInfoParser.fromJson(new JSONObject(json)));
    }

    @Test
    public void initSdkStartsTheSyncServiceOnlyForASyncUser() throws Exception {
        // Without a stored suid no sync service starts; once "user-1" is stored, the same
        // broadcast starts it, and init never sends a heartbeat.
        send(new Intent(ACTION + "INITSDK"));
        assertFalse(started(GoogleSyncService.class));
        prefs.edit().putString("suid", "user-1").commit();
        send(new Intent(ACTION + "INITSDK"));
        assertTrue(started(GoogleSyncService.class));
        assertTrue(heartbeatClids().isEmpty());
    }

    @Test
    public void powerConnectedRecordsTheStatAndReportsThisAppsClid() throws Exception {
        // Power connected adds 1 to the stat counter and broadcasts a heartbeat carrying this
        // app's own clid.
        send(new Intent(Intent.ACTION_POWER_CONNECTED));
        SharedPreferences stats = app.getSharedPreferences("com.calldorado.stats.receiver.shared_preferences", 0);
        assertEquals(1, stats.getInt(StatsConstants.POWER_CONNECTED, 0));
        assertEquals(Arrays.asList("self"), heartbeatClids());
    }

    @Test
    public void hostIntentsSetBannerStateIconWicPositionAndDial() throws Exception {
        // Called directly, the receiver ignores BANNERSTATE; sent as a broadcast, the same intent
        // stores false.
        new SdkReceiver().onReceive(app, new Intent(ACTION + "BANNERSTATE").putExtra("bannerState", false));
        assertFalse("no sending package", prefs.contains("cfgBannerState"));
        send(new Intent(ACTION + "BANNERSTATE").putExtra("bannerState", false));
        assertFalse(prefs.getBoolean("cfgBannerState", true));

        // The custom icon URI goes into a separate preference file, not the one that holds the
        // clid.
        send(new Intent(ACTION + "SET_CUSTOM_ICON").putExtra("icon", "content://host/icon.png"));
        assertEquals("content://host/icon.png", app.getSharedPreferences("calldorado.xml", 0).getString("customIcon", null));

        // The position from the intent is stored in the config, and the screen priority becomes 1.
        send(new Intent(ACTION + "WIC_POSITION").putExtra("wicPosition", 2));
        assertEquals(2, config.getWindowPosition());
        assertEquals(1, config.getScreenPriority());

        // MAKE_CALL opens the dialer with a tel: URI for the number instead of placing the call.
        send(new Intent(ACTION + "MAKE_CALL").putExtra("phone", "+4512345678"));
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+4512345678", dial.getDataString());
    }

    @Test
    public void heartbeatStampsTheSendersEntryAndPackageRemovedReportsThisApp() throws Exception {
        // The package list starts with "other" stamped at timestamp 1, so a fresh stamp is clearly
        // newer.
        packages("{\"id\":\"p1\",\"timestamp\":5,\"packages\":[{\"clid\":\"other\",\"timestamp\":1}]}");
        long before = System.currentTimeMillis();
        send(new Intent(ACTION + "HEARTBEAT").putExtra("clid", "other"));
        // A heartbeat stamps the sender's entry with the current time and sends no heartbeat of
        // its own in reply.
        assertTrue(config.getPackageInfo().findByClid("other").timestamp >= before);
        assertEquals("no report of its own", Arrays.asList("other"), heartbeatClids());

        // Robolectric's broadcasts don't match the manifest's package: data filter, so this one goes
        // to the receiver directly.
        new SdkReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.other.app")));
        // Removing a package broadcasts a heartbeat with this app's clid "self", after the one the
        // test sent.
        assertEquals(Arrays.asList("other", "self"), heartbeatClids());
    }

    /**
     * PacemakerHandler derives its key from strings it hides; the test does not decode them, so it
     * sends only payloads that cannot be decrypted: the sender is stamped, nothing else changes.
     */
    @Test
    public void pacemakerIgnoresItselfAndAnUnreadablePayloadChangesNothing() throws Exception {
        // Both entries start at timestamp 1, so any stamp shows up as a larger value.
        packages("{\"id\":\"p1\",\"timestamp\":5,\"packages\":[{\"clid\":\"other\",\"timestamp\":1},"
                + "{\"clid\":\"self\",\"timestamp\":1}]}");
        // The payload extras cannot be decrypted, and the third extra names the sender.
        Intent fromSelf = new Intent(ACTION + "PACEMAKER").putExtra("CALLDORADO_PACKAGES_EXTRA", new byte[]{1, 2, 3})
                .putExtra("CALLDORADO_PACKAGES_EXTRA_2", new byte[16]).putExtra("CALLDORADO_PACKAGES_EXTRA_3", "self");
        send(fromSelf);
        // A pacemaker from this app's own clid leaves its entry untouched.
        assertEquals(1, config.getPackageInfo().findByClid("self").timestamp);

        // The same payload from "other" stamps only that entry; the package id, the list timestamp
        // and the screen priority stay as they were.
        send(new Intent(fromSelf).putExtra("CALLDORADO_PACKAGES_EXTRA_3", "other"));
        assertTrue(config.getPackageInfo().findByClid("other").timestamp > 1);
        assertEquals("p1", config.getPackageInfo().packageId);
        assertEquals(5, config.getPackageInfo().getTimestamp().getTime());
        assertNull(ServiceRegistry.getInstance(app).getScreenPriorityStore().getScreenPriority());
    }
}
