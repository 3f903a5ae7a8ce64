/*
 * Adds to each event the package name, OS release and device model, read once into one shared
 * instance, and BeMetrics's app fields, read again on each call so an event carries the values
 * current when it is built.
 */
package com.obrinex.bemetrics;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * The parameters that every event carries: the device's, taken once, and BeMetrics's, as they are
 * when the event is built.
 */
final class GeneralEventsParameters {

    private static GeneralEventsParameters instance;

    private final String packageName;
    private final String osVersion = Build.VERSION.RELEASE;
    private final String deviceModel = Build.MODEL;

    private GeneralEventsParameters(Context context) {
        packageName = context.getPackageName();
    }

    /**
     * Synchronized so concurrent first calls build a single instance; later calls ignore their
     * context.
     */
    static synchronized GeneralEventsParameters getInstance(Context context) {
        if (instance == null) {
            instance = new GeneralEventsParameters(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * put replaces a name already in the event, so these fields win over same-named ones set
     * earlier; a null value, as getAcsConfigData gives before any ACS update, removes the name
     * instead.
     */
    void putInto(JSONObject event) throws JSONException {
        event.put("package_name", packageName)
                .put("os_version", osVersion)
                .put("device_model", deviceModel)
                .put("inner_id", BeMetrics.getInnerId())
                .put("platform", BeMetrics.getPlatform())
                .put("market_version", BeMetrics.getMarketVersion())
                .put("tech_version", BeMetrics.getTechVersion())
                .put("config_group_id", BeMetrics.getConfigGroupId())
                .put("versions", BeMetrics.library.getValue())
                .put("acs_config", BeMetrics.getAcsConfigData());
    }
}
