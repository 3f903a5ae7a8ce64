/*
 * Checks that BeMetrics takes its getters' values from app_json, from the smartads_behaviour
 * option of app_config_json and from ACS updates, and that init rejects a null context or an empty
 * inner id before creating the events store.
 */
package com.obrinex.bemetrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.obrinex.acsconfig.ACSConfigManager;
import com.obrinex.acsconfig.AcsConfig;
import com.obrinex.analytics.Analytic;
import com.obrinex.rxbase.Rx;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeMetricsTest {

    @Test
    public void takesItsParametersFromAppJsonAppConfigAndAcs() throws Exception {
        Analytic.register(RuntimeEnvironment.getApplication());
        new BeMetrics();
        // Null until an ACS update arrives.
        assertNull(BeMetrics.getAcsConfigData());

        // The ads option comes first and has no meta; the config group id is read from the
        // smartads_behaviour option, 12 here.
        Rx.publish("app_config_json", "test", new JSONObject("{acs: {options: [{provider: 'ads'},"
                + " {provider: 'smartads_behaviour', meta: {config_group_id: '12'}}]}}"));
        Rx.publish("app_json", "test", new JSONObject("{inner_id: 'app-1', platform: 'android',"
                + " build_name: '2.1', build_tech_version: 21, main_analytics_domain: 'http://main',"
                + " reserve_analytics_domain: 'http://reserve', versions: {bemetrics: '1.0'}}"));
        final Map<String, String> versions = new HashMap<>();
        versions.put("smartads_behaviour", "3");
        // A provider with a null version; the last assertion shows it kept as an empty string.
        versions.put("ads", null);
        ACSConfigManager.updateConfig(new AcsConfig(versions));

        assertEquals("app-1", BeMetrics.getInnerId());
        assertEquals("android", BeMetrics.getPlatform());
        assertEquals("2.1", BeMetrics.getMarketVersion());
        assertEquals(21, BeMetrics.getTechVersion());
        assertEquals("http://main", BeMetrics.getMainDomain());
        assertEquals("http://reserve", BeMetrics.getReserveDomain());
        // versions is kept as the published JSON object and compared by its text.
        assertEquals("{\"bemetrics\":\"1.0\"}", BeMetrics.library.getValue().toString());
        assertEquals(12, BeMetrics.getConfigGroupId());
        final JSONObject acs = BeMetrics.getAcsConfigData();
        assertEquals("3", acs.getString("smartads_behaviour"));
        assertEquals("", acs.getString("ads"));
    }

    @Test
    public void initRefusesNullContextAndEmptyInnerId() {
        // Both calls must throw; eventsStorage staying null shows nothing was set up by the
        // refused calls.
        assertThrows(RuntimeException.class, () -> BeMetrics.init(null, "app-1"));
        assertThrows(RuntimeException.class, () -> BeMetrics.init(RuntimeEnvironment.getApplication(), ""));
        assertNull(BeMetrics.eventsStorage);
    }
}
