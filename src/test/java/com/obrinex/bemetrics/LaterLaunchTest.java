/*
 * Checks a launch after the first: with the first-launch flag set and a stored count of 7, the
 * session logs only app_open, numbered 8. An app config without the smartads_behaviour option
 * leaves the config group id at -1 and sends no error to RxJava's global handler.
 */
package com.obrinex.bemetrics;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.obrinex.preferences.PreferenceStorage;

import io.reactivex.plugins.RxJavaPlugins;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaterLaunchTest {

    @Test
    public void laterLaunchOpensWithoutInstallAndGoesOnFromTheStoredCount() throws Exception {
        Utils.firstLaunch(RuntimeEnvironment.getApplication());
        PreferenceStorage.putInt(RuntimeEnvironment.getApplication(), "data_preference", "num_key", 7);
        final List<Throwable> errors = new ArrayList<>();
        // Collects whatever would reach RxJava's global error handler.
        RxJavaPlugins.setErrorHandler(errors::add);

        // no "versions" and no smartads_behaviour option
        Launch.start("{inner_id: 'app-1'}", "{acs: {options: [{provider: 'ads'}]}}");
        Robolectric.buildActivity(Activity.class).setup();

        // the missing option fails the app config stream alone, and nothing reaches the global handler
        assertEquals(0, errors.size());
        assertEquals(-1, BeMetrics.getConfigGroupId());
        final List<JSONObject> events = Launch.storedEvents();
        assertEquals(1, events.size());
        assertEquals("app_open", events.get(0).getString("event"));
        assertEquals(8, events.get(0).getInt("number"));
        // An app_json without versions gives an empty versions object.
        assertEquals(0, events.get(0).getJSONObject("versions").length());
    }
}
