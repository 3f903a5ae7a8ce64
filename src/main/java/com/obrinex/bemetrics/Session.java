/*
 * Holds one session's random id, application context and the policy status taken at its start.
 * Each log call numbers an event from the counter shared by all sessions, builds its JSON with the
 * general parameters, saves it under the session id and schedules a delivery.
 */
package com.obrinex.bemetrics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.obrinex.analytics.AdStatus;
import com.obrinex.utils.Logger;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * One session of the app: it numbers its events and saves each one at once, under the session id
 * as its block id, then schedules their delivery.
 */
class Session {

    private static AdStatus adStatus;

    /**
     * New for each session, so the events of one session share a block in the store and a later
     * session starts another.
     */
    private final String id = UUID.randomUUID().toString();
    private final Context context;
    private final String policyStatus;

    Session(Activity activity, String policyStatus) {
        this.context = activity.getApplicationContext();
        this.policyStatus = policyStatus;
    }

    static void setAdStatus(AdStatus adStatus) {
        Session.adStatus = adStatus;
    }

    void logAppInstallEvent() {
        log("app_install");
    }

    void logAppOpenEvent() {
        log("app_open");
    }

    void logAppHideEvent() {
        log("app_hide");
    }

    void logAppCrashEvent(Thread thread, Throwable throwable) {
        log("app_crash", "thread", thread.getName(), "stack_trace", Log.getStackTraceString(throwable));
    }

    /**
     * @param extra the event's own parameters, as name, value, name, value...
     */
    private void log(String name, String... extra) {
        try {
            // The counter is shared by all sessions: the next event gets the last number plus one,
            // e.g. 3 after 2, and the new value is pushed before the event is built.
            final int number = BeMetrics.numberEvents.getValue() + 1;
            BeMetrics.numberEvents.onNext(number);

            final JSONObject event = new JSONObject()
                    .put("event", name)
                    .put("session_id", id)
                    .put("number", number)
                    .put("time", System.currentTimeMillis())
                    .put(BeMetrics.POLICY_STATUS, policyStatus);
            // Reads extra two at a time, so it must have even length; "thread", name becomes
            // thread: name.
            for (int i = 0; i < extra.length; i += 2) {
                event.put(extra[i], extra[i + 1]);
            }
            GeneralEventsParameters.getInstance(context).putInto(event);

            // Same lock EventsDelivery holds from its second read to its delete, so a save can't
            // fall between them.
            synchronized (BeMetrics.eventsStorage) {
                BeMetrics.eventsStorage.save(id, event.toString());
            }
            EventsDelivery.schedule();
        } catch (JSONException e) {
            Logger.e(BeMetrics.TAG, e);
        }
    }
}
