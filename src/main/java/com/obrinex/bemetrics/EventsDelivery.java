package com.obrinex.bemetrics;

import android.text.TextUtils;

import com.obrinex.utils.Logger;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Hands the stored events to the bemetrics service: to the main domain, and to the reserve domain
 * when the main one fails. Deliveries run one at a time on RxJava's single thread; events that
 * neither domain takes stay stored for the next delivery.
 */
final class EventsDelivery {

    private EventsDelivery() {}

    static void schedule() {
        Completable.fromAction(EventsDelivery::deliver)
                .subscribeOn(Schedulers.single())
                .subscribe(() -> {}, e -> Logger.e(BeMetrics.TAG, e));
    }

    private static void deliver() throws JSONException {
        final EventsStorage storage = BeMetrics.eventsStorage;
        final List<String> blocks = storage.readBlocksIds();
        if (blocks.isEmpty()) {
            return;
        }
        final List<String> events = storage.read(blocks);
        final String body = "[" + TextUtils.join(",", events) + "]";

        if (post(BeMetrics.getMainDomain(), body) || post(BeMetrics.getReserveDomain(), body)) {
            // Session saves under this lock, so nothing is added between this read and the delete.
            synchronized (storage) {
                final List<String> stored = storage.read(blocks);
                storage.delete(blocks);
                // Events saved while posting go back to their block, the session id, for the next
                // delivery.
                for (String event : stored.subList(events.size(), stored.size())) {
                    storage.save(new JSONObject(event).getString("session_id"), event);
                }
            }
        }
    }

    /**
     * POSTs the body to the domain, taken as the URL. True when it answers 2xx.
     */
    private static boolean post(String domain, String body) {
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(domain).openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                return connection.getResponseCode() / 100 == 2;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Logger.e(BeMetrics.TAG, e);
            return false;
        }
    }
}
