/*
 * Checks that applyConfig merges rather than replaces: after the second config, which carries only
 * eventDelay, clid keeps "1001" from the first config and eventDelay goes from 1 to 3.
 */
package com.calldorado.android;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ads.ConfigParser;
import app.ads.ServiceRegistry;

@RunWith(RobolectricTestRunner.class)
public class ClientConfigTest {

    @Test
    public void serverConfigReplacesOnlyTheValuesItCarries() throws Exception {
        ClientConfig config = ServiceRegistry.getInstance(RuntimeEnvironment.getApplication()).getClientConfig();
        config.applyConfig(ConfigParser.fromJson(new JSONObject("{\"clid\":\"1001\",\"eventDelay\":1}")));
        // This config has no clid, so a clid that is still "1001" afterwards shows the missing key
        // left the earlier value alone.
        config.applyConfig(ConfigParser.fromJson(new JSONObject("{\"eventDelay\":3}")));
        assertEquals("1001", config.getClid());
        assertEquals(3, config.getEventDelay());
    }
}
