/*
 * Drives BeMetrics end to end as a host app would: it registers the lifecycle feeds, builds
 * BeMetrics, publishes the app config, app JSON and ACS versions, then runs two sessions with
 * Robolectric activities. It then polls the events store until deliveries have emptied it, and
 * fails if events remain after about ten seconds.
 */
package com.obrinex.bemetrics;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.obrinex.acsconfig.ACSConfigManager;
import com.obrinex.acsconfig.AcsConfig;
import com.obrinex.analytics.Analytic;
import com.obrinex.rxbase.Rx;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/*
 * Runs BeMetrics under Robolectric as an app and the maker's libraries do. With the stand-in
 * service running (java stubs/server/EventsServer.java 8080):
 *
 *     mvn -B test -Dtest=BeMetricsExample
 *
 * -Dbemetrics.domain=URL points the events elsewhere.
 */
@RunWith(RobolectricTestRunner.class)
public class BeMetricsExample {

    @Test
    public void run() throws Exception {
        final String domain = System.getProperty("bemetrics.domain", "http://localhost:8080");
        // Feeds the activity, session and hide streams from the application's lifecycle, so the
        // activity steps below reach BeMetrics.
        Analytic.register(RuntimeEnvironment.getApplication());
        // Comes before the publishes below, because Rx.publish reaches only the subscribers a
        // topic has at that moment.
        new BeMetrics();
        Rx.subscribe(BeMetrics.MISSED_EVENT).subscribe(event -> System.out.println("missed_event " + event));
        // A custom event sent before any session; FirstSessionTest shows such an event handed on
        // to MISSED_EVENT, where the subscriber above prints it.
        Rx.publish("analytic_custom_event", "example", Collections.singletonMap("name", "tutorial_done"));

        Rx.publish("app_config_json", "example", new JSONObject(
                "{acs: {options: [{provider: 'smartads_behaviour', meta: {config_group_id: '12'}}]}}"));
        // Both domains point at the same service, so a delivery that reaches it succeeds on the
        // main domain.
        Rx.publish("app_json", "example", new JSONObject()
                .put("inner_id", "example-app")
                .put("platform", "android")
                .put("build_name", "1.0")
                .put("build_tech_version", 1)
                .put("main_analytics_domain", domain)
                .put("reserve_analytics_domain", domain)
                .put("versions", new JSONObject().put("bemetrics", "1.0")));
        // Handed to every registered ACS listener with version 3 for smartads_behaviour.
        ACSConfigManager.updateConfig(new AcsConfig(Collections.singletonMap("smartads_behaviour", "3")));

        // setup creates, starts and resumes the activity, which opens the first session; pause and
        // stop then leave no activity started, which hides the app.
        final ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        activity.pause().stop();
        // A second activity resumed after the hide opens a new session.
        Robolectric.buildActivity(Activity.class).setup();

        System.out.println("inner id " + BeMetrics.getInnerId() + ", platform " + BeMetrics.getPlatform()
                + ", market version " + BeMetrics.getMarketVersion() + ", tech version " + BeMetrics.getTechVersion()
                + ", config group id " + BeMetrics.getConfigGroupId() + ", main domain " + BeMetrics.getMainDomain()
                + ", reserve domain " + BeMetrics.getReserveDomain());
        System.out.println("ACS config data " + BeMetrics.getAcsConfigData());

        // Polls every 100 ms, at most 100 times (about ten seconds), until no block is left;
        // deliveries run on another thread and delete blocks only after a 2xx answer.
        for (int i = 0; i < 100 && !BeMetrics.eventsStorage.readBlocksIds().isEmpty(); i++) {
            Thread.sleep(100);
        }
        // Blocks still stored mean neither domain answered 2xx.
        assertTrue("events not delivered: is the service running at " + domain + "?",
                BeMetrics.eventsStorage.readBlocksIds().isEmpty());
        System.out.println("all events delivered to " + domain);
    }
}
