/*
 * Shared test setup and reading: start wires BeMetrics to the lifecycle, the Rx topics and ACS as
 * a host app would, before any activity; storedEvents parses every stored event, block by block in
 * block order.
 */
package com.obrinex.bemetrics;

import com.obrinex.acsconfig.ACSConfigManager;
import com.obrinex.acsconfig.AcsConfig;
import com.obrinex.analytics.Analytic;
import com.obrinex.rxbase.Rx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/*
 * Joins BeMetrics to the stand-ins as an app and the maker's libraries do, before any activity.
 */
final class Launch {

    /**
     * An app config whose smartads_behaviour option gives config group id 12.
     */
    static final String APP_CONFIG = "{acs: {options: [{provider: 'smartads_behaviour', meta: {config_group_id: '12'}}]}}";

    static void start(String appJson, String appConfig) throws JSONException {
        Analytic.register(RuntimeEnvironment.getApplication());
        // Comes before the publishes, because Rx.publish reaches only the subscribers a topic has
        // at that moment.
        new BeMetrics();
        Rx.publish("app_config_json", "test", new JSONObject(appConfig));
        Rx.publish("app_json", "test", new JSONObject(appJson));
        ACSConfigManager.updateConfig(new AcsConfig(Collections.singletonMap("smartads_behaviour", "3")));
    }

    static List<JSONObject> storedEvents() throws JSONException {
        final List<JSONObject> events = new ArrayList<>();
        final List<String> blocks = BeMetrics.eventsStorage.readBlocksIds();
        // With no blocks it returns an empty list without calling read.
        if (!blocks.isEmpty()) {
            for (String event : BeMetrics.eventsStorage.read(blocks)) {
                events.add(new JSONObject(event));
            }
        }
        return events;
    }
}
