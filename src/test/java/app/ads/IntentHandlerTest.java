/*
 * Checks the request bundles IntentHandler builds for its server calls. Probe subclasses it with
 * an empty handleIntent only to reach buildRequestBundle. Each test sets the server address,
 * config or pending setting on the shared ClientConfig and then reads the host, said, clid and
 * setting keys from the bundles built.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calldorado.android.ClientConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IntentHandlerTest {
    private Application app;
    private ClientConfig config;

    /** Builds request bundles the way every handler does. */
    static final class Probe extends IntentHandler {
        /**
         * Passes the context straight to IntentHandler, which reads the shared config through it.
         */
        Probe(Context context) {
            super(context);
        }

        @Override
        public void handleIntent(Intent intent) {
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        config = ServiceRegistry.getInstance(app).getClientConfig();
    }

    /**
     * Parses the JSON into a config object and applies it, the same way a server response would
     * update the client.
     */
    private static void config(ClientConfig config, String json) throws Exception {
        config.applyConfig(ConfigParser.fromJson(new JSONObject(json)));
    }

    @Test
    public void requestsRotateOverTheServerHostsAndKeepOneTemporaryId() {
        // Both hosts point at port 1 on loopback; only bundles are built here, nothing connects.
        List<String> hosts = Arrays.asList("http://127.0.0.1:1/a/", "http://127.0.0.1:1/b/");
        config.setServerAddress(new ServerAddressParser("5", hosts));
        Probe probe = new Probe(app);
        Bundle b1 = probe.buildRequestBundle("config");
        Bundle b2 = probe.buildRequestBundle("config");
        Bundle b3 = probe.buildRequestBundle("config");

        // With two hosts, consecutive bundles alternate between them, so the third request reuses
        // the first host.
        assertNotEquals(b1.getString("host"), b2.getString("host"));
        assertTrue(hosts.contains(b1.getString("host")) && hosts.contains(b2.getString("host")));
        assertEquals(b1.getString("host"), b3.getString("host"));
        assertEquals("5", b1.getString("said"));
        // Before the server has assigned a clid, requests carry a temporary id prefixed "bx-", and
        // the same id is reused across requests.
        assertTrue(b1.getString("clid").startsWith("bx-"));
        assertEquals(b1.getString("clid"), b2.getString("clid"));

        config.setServerAddress(new ServerAddressParser("6", Collections.<String>emptyList())); // a server that lists no hosts
        // A host list that is empty falls back to Endpoint.INF instead of failing.
        assertEquals(Endpoint.INF.toString(), probe.buildRequestBundle("config").getString("host"));
    }

    @Test
    public void changedSettingIsSentOnlyUnderARealClid() throws Exception {
        Probe probe = new Probe(app);
        // A fresh config lists only Endpoint.INF, showing that no address has been set yet.
        assertEquals(Collections.singletonList(Endpoint.INF.toString()), config.getServerAddress().getHosts());
        config.setSettingUpdate(1);
        // A pending setting update is withheld while the clid is still temporary.
        assertFalse(probe.buildRequestBundle("config").containsKey("setting"));

        // Applying a config with clid "1001" gives the client a real clid, so the setting is now
        // sent as JSON carrying that clid and the update number 1.
        config(config, "{\"clid\":\"1001\"}");
        Bundle bundle = probe.buildRequestBundle("config");
        JSONObject setting = new JSONObject(bundle.getString("setting"));
        assertEquals("1001", setting.getString("clid"));
        assertEquals(1, setting.getInt("updateNumber"));

        // The unchanged marker clears the pending update, so the setting key disappears again.
        config.setSettingUpdate(ClientConfig.getUnchangedSettingUpdate());
        assertFalse(probe.buildRequestBundle("config").containsKey("setting"));
    }
}
