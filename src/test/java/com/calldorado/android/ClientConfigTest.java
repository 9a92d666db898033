package com.calldorado.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import app.ads.ConfigParser;
import app.ads.ServiceRegistry;

@RunWith(RobolectricTestRunner.class)
public class ClientConfigTest {

    @Test
    public void serverConfigReplacesOnlyTheValuesItCarries() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceRegistry registry = ServiceRegistry.getInstance(app);
        ClientConfig config = registry.getClientConfig();
        assertEquals("0", config.w());
        assertEquals(0L, config.getMinCallDurationMs());
        assertTrue(config.getSetting().a() && !config.getSetting().k());
        assertEquals("0", config.d().getId());
        assertNull(config.ab());

        config.a(ConfigParser.fromJson(new JSONObject(
                "{\"clid\":\"1001\",\"minCallDuration\":9000,\"wicHideDelay\":5,\"autoBlock\":[\"+45\"]}")));
        config.a(ConfigParser.fromJson(new JSONObject("{\"eventDelay\":3,\"showAds\":false}")));

        assertEquals("1001", config.w());
        assertEquals(9000L, config.getMinCallDurationMs());
        assertEquals(5, config.getWicHideDelay());
        assertEquals(3, config.P());
        assertFalse(config.G());
        assertEquals(Collections.singletonList("+45"), registry.getAutoBlock().getNumbers());
        // a rebuilt registry reads the same stored values
        registry.reload(app);
        assertEquals("1001", registry.getClientConfig().w());
    }
}
