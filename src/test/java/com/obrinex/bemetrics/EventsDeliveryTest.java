/*
 * Runs a local HTTP server whose answer code per path the test sets, then walks three rounds: both
 * domains fail and events stay; the reserve succeeds and takes all stored events while main still
 * fails; main succeeds and carries only the new event. Each round waits for queued deliveries
 * before checking the store and the last body each path received.
 */
package com.obrinex.bemetrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EventsDeliveryTest {

    /**
     * Answer code per request path, changed between rounds while the server thread reads it.
     */
    private final Map<String, Integer> status = new ConcurrentHashMap<>();
    private final Map<String, String> lastBody = new ConcurrentHashMap<>();

    @Test
    public void eventsStayWhenBothFailThenReachReserveThenMainAndAreDeleted() throws Exception {
        final InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system pick a free port, read back below for the URL.
        final HttpServer server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            lastBody.put(path, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Length -1 sends the headers with no response body.
            exchange.sendResponseHeaders(status.get(path), -1);
            exchange.close();
        });
        server.start();
        final String url = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort();
        status.put("/main", 500);
        status.put("/reserve", 503);

        try {
            Launch.start("{inner_id: 'app-1', main_analytics_domain: '" + url + "/main',"
                            + " reserve_analytics_domain: '" + url + "/reserve'}",
                    Launch.APP_CONFIG);
            final ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
            // Install and open each scheduled a delivery; both failed on main (500) and on reserve
            // (503), so the reserve's last body held both events and they stay stored.
            awaitDeliveries();
            assertEquals(2, Launch.storedEvents().size());
            assertEquals(2, new JSONArray(lastBody.get("/reserve")).length());

            status.put("/reserve", 200);
            // The hide adds a third event; its delivery still fails on main, but the reserve
            // answers 200, so it gets all three in save order and the store is emptied.
            activity.pause().stop();
            awaitDeliveries();
            assertEquals(List.of("app_install", "app_open", "app_hide"), names(lastBody.get("/reserve")));
            assertTrue(Launch.storedEvents().isEmpty());

            status.put("/main", 200);
            // The new session logs only app_open, and main now answers 200 first, so it carries
            // that one event.
            Robolectric.buildActivity(Activity.class).setup();
            awaitDeliveries();
            assertEquals(List.of("app_open"), names(lastBody.get("/main")));
            assertTrue(Launch.storedEvents().isEmpty());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Deliveries run on the single scheduler, which runs its tasks in order, so an empty task
     * queued there finishes only after those queued before it.
     */
    private static void awaitDeliveries() {
        Completable.complete().subscribeOn(Schedulers.single()).blockingAwait();
    }

    private static List<String> names(String body) throws Exception {
        final JSONArray events = new JSONArray(body);
        final List<String> names = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) {
            names.add(events.getJSONObject(i).getString("event"));
        }
        return names;
    }
}
