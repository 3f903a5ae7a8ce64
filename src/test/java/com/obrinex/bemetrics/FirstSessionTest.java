/*
 * Checks the first sessions on a fresh install: the first activity logs app_install and app_open,
 * numbered 1 and 2 under one session id and filled with the general parameters, and the hide logs
 * app_hide as 3. A second activity then opens a new session with app_open alone, numbered 4, and
 * the count is also stored under num_key.
 */
package com.obrinex.bemetrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;

import com.obrinex.preferences.PreferenceStorage;
import com.obrinex.rxbase.Rx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FirstSessionTest {

    @Test
    public void firstSessionInstallsAndOpensThenHideAndLaterSessionOpenOnly() throws Exception {
        final List<Map<String, Object>> missed = new ArrayList<>();
        // Subscribed before start, so it sees the custom event published before any session.
        Rx.subscribe(BeMetrics.MISSED_EVENT).subscribe(missed::add);
        Launch.start("{inner_id: 'app-1', versions: {bemetrics: '1.0'}}", Launch.APP_CONFIG);
        final Map<String, Object> custom = Collections.singletonMap("name", "level_up");
        Rx.publish("analytic_custom_event", "test", custom);

        final ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();

        List<JSONObject> events = Launch.storedEvents();
        assertEquals(2, events.size());
        final JSONObject install = events.get(0);
        final JSONObject open = events.get(1);
        assertEquals("app_install", install.getString("event"));
        assertEquals(1, install.getInt("number"));
        assertEquals("app_open", open.getString("event"));
        assertEquals(2, open.getInt("number"));
        assertEquals(install.getString("session_id"), open.getString("session_id"));
        // unknown is the only status the policy handler here holds.
        assertEquals("unknown", open.getString(BeMetrics.POLICY_STATUS));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), open.getString("package_name"));
        assertEquals("app-1", open.getString("inner_id"));
        assertEquals("1.0", open.getJSONObject("versions").getString("bemetrics"));
        // 3 is the smartads_behaviour version that Launch.start passes in the ACS update.
        assertEquals("3", open.getJSONObject("acs_config").getString("smartads_behaviour"));
        // The custom event was handed on once, as the same map.
        assertEquals(Collections.singletonList(custom), missed);

        first.pause().stop();
        events = Launch.storedEvents();
        assertEquals("app_hide", events.get(2).getString("event"));
        assertEquals(3, events.get(2).getInt("number"));

        // After the hide no activity is started, so this resume starts a new session, and only
        // app_open is logged for it.
        Robolectric.buildActivity(Activity.class).setup();
        events = Launch.storedEvents();
        assertEquals(4, events.size());
        assertEquals("app_open", events.get(3).getString("event"));
        assertEquals(4, events.get(3).getInt("number"));
        assertNotEquals(open.getString("session_id"), events.get(3).getString("session_id"));
        // 4 is the number of the last event.
        assertEquals(4, PreferenceStorage.getInt(RuntimeEnvironment.getApplication(), "data_preference", "num_key"));
    }
}
