/*
 * Checks that an uncaught exception after startup is stored as an app_crash event with the thread
 * name and stack trace, then passed once, as the same object, to the handler that was the default
 * before BeMetrics started.
 */
package com.obrinex.bemetrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void crashIsStoredThenHandedToThePreviousHandler() throws Exception {
        final List<Throwable> handed = new ArrayList<>();
        // Set first, so it is the previous handler that crashes are expected to reach.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handed.add(throwable));
        Launch.start("{inner_id: 'app-1'}", Launch.APP_CONFIG);
        Robolectric.buildActivity(Activity.class).setup();

        final Throwable crash = new IllegalStateException("boom");
        // Calls the current default handler directly instead of throwing.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        final List<JSONObject> events = Launch.storedEvents();
        final JSONObject event = events.get(events.size() - 1);
        assertEquals("app_crash", event.getString("event"));
        assertEquals(Thread.currentThread().getName(), event.getString("thread"));
        assertTrue(event.getString("stack_trace").contains("IllegalStateException: boom"));
        assertEquals(1, handed.size());
        assertSame(crash, handed.get(0));
    }
}
