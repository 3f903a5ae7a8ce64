/*
 * Collects analytics settings from app-wide Rx channels and starts metrics sessions once enough of
 * them have arrived. The static initializer wires everything at class load. Events published on
 * seven analytic channels before the first session are buffered in missedEvents and republished on
 * MISSED_EVENT once isInitialized fires. The first session waits for a newSession value, the
 * app_json inner_id and an ACS config update together, then runs init, builds the Session and logs
 * install and open events; later sessions need only the cached inner_id. Values read from app_json
 * and app_config_json are kept in static fields read through getters.
 */
package com.obrinex.bemetrics;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;

import com.obrinex.acsconfig.ACSConfigManager;
import com.obrinex.acsconfig.ACSConfigManagerListener;
import com.obrinex.acsconfig.ACSProvider;
import com.obrinex.acsconfig.AcsConfig;
import com.obrinex.analytics.AdStatus;
import com.obrinex.analytics.Analytic;
import com.obrinex.analytics.PolicyHandler;
import com.obrinex.preferences.PreferenceStorage;
import com.obrinex.rxbase.Rx;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.exceptions.OnErrorNotImplementedException;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.ReplaySubject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Api class for the bemetrics service.
 */
public class BeMetrics extends Analytic {

    /**
     * Log tag, also passed to Rx.publish as the sender of replayed events.
     */
    static final String TAG = "bemetrics";
    /**
     * Channel on which buffered pre-initialization events are republished.
     */
    public static final String MISSED_EVENT = "missed_event";
    static final String POLICY_STATUS = "policy_status";

    /**
     * Preference key, under data_preference, that holds the persisted event count.
     */
    private static final String NUM_KEY = "num_key";

    /**
     * Null until the first generateSession call, which is why appHide handling filters on it.
     */
    private static Session session;
    /**
     * Set from app_json's gdpr_support in the first-session zip; true for any value other than
     * "none", including a missing key, since optString then yields an empty string.
     */
    private static Boolean needGdpr;
    /**
     * Parsed versions object from app_json; starts as an empty JSONObject so readers always get a
     * value.
     */
    static BehaviorSubject<JSONObject> library = BehaviorSubject.createDefault(new JSONObject());
    /**
     * Replay subjects, so later subscribers such as the session pipelines still receive the single
     * app_json or app_config_json value.
     */
    static ReplaySubject<JSONObject> appJson = ReplaySubject.create();
    static ReplaySubject<JSONObject> appConfig = ReplaySubject.create();
    /**
     * -1 means the count has not yet been loaded from preferences; init checks for it before
     * loading the stored value.
     */
    static BehaviorSubject<Integer> numberEvents = BehaviorSubject.createDefault(-1);
    static ReplaySubject<Boolean> eventParamsInit = ReplaySubject.create();

    private final static Map<String, String> customData = null;
    private final static String versionConfig = "";
    /**
     * The domain fields stay null and the others keep these defaults until app_json arrives; init
     * sets innerId again.
     */
    private static String mainDomain;
    private static String reserveDomain;
    private static String innerId = "";
    private static String platform = "";
    /**
     * Stays -1 until app_config_json yields a smartads_behaviour group id, and also if that lookup
     * fails.
     */
    private static int configGroupId = -1;
    private static String marketVersion = "";
    private static int techVersion = 0;
    /**
     * Created once, by the first init call, on the application context.
     */
    static EventsStorage eventsStorage;

    /**
     * Emits when the first session is generated; this ends buffering of early events and starts
     * their replay.
     */
    private final static BehaviorSubject<Boolean> isInitialized = BehaviorSubject.create();
    /**
     * Replay buffer of every event seen before initialization.
     */
    private final static ReplaySubject<Map<String, Object>> missedEvents = ReplaySubject.create();
    private final static PolicyHandler policyHandler = getPolicyHandler();
    private final static AdStatus adStatus = getAdsHandler();
    /**
     * Latest provider-to-version map from ACS updates; the first session cannot start until it has
     * emitted.
     */
    private final static BehaviorSubject<Map<String, String>> configData = BehaviorSubject.create();

    static {
        // Handed to Session before any session object exists.
        Session.setAdStatus(adStatus);
        // buffer events published before initialization and resend them afterwards
        Observable<Map<String, Object>> txEvents =
                Observable.mergeArray(
                        Rx.subscribe("analytic_system_event"),
                        Rx.subscribe("analytic_log_event"),
                        Rx.subscribe("analytic_log_timed_event"),
                        Rx.subscribe("analytic_custom_event"),
                        Rx.subscribe("analytic_error_event"),
                        Rx.subscribe("analytic_ad_event"),
                        Rx.subscribe("analytic_tech_event")
                );
        // Records events only until isInitialized emits; takeUntil then disposes the channel
        // subscriptions, so later events are not buffered.
        txEvents
                .takeUntil(isInitialized)
                .doOnNext(missedEvents::onNext)
                .subscribe();

        // After the first initialization signal, flatMap subscribes to the replay subject, which
        // replays every buffered event in arrival order and republishes each one.
        isInitialized.take(1)
                .doOnNext(b -> Logger.d(TAG, "isInitialized"))
                .flatMap(b -> missedEvents)
                .doOnNext(map -> Logger.d(TAG, "missedEvent:"+ map))
                .doOnNext(BeMetrics::resendEvent)
                .subscribe();

        appConfigHandling();
        appJsonHandling();
        newSessionHandling();

        // Logs a hide event for each appHide emission once a session exists; emissions before that
        // are dropped.
        appHide
                .filter(activity -> session != null)
                .doOnNext(activity -> session.logAppHideEvent())
                .subscribe();

        // skip(2) drops the -1 default and the value loaded in init, so only later counts are
        // written. For example -1, then 5 from storage, then 6 means only 6 is persisted. The
        // write uses the current activity as its context, so one must be set by then.
        numberEvents.skip(2)
                .subscribe(num -> PreferenceStorage.putInt(getActivity().getValue(), "data_preference", NUM_KEY, num)
                        ,e -> { throw new OnErrorNotImplementedException(e); });

        ACSConfigManager.addListener(new ACSConfigManagerListener() {
            @Override
            public void didFetchConfigForProviders(AcsConfig config, List<ACSProvider> providers) {};

            @Override
            public void didUpdateConfigForProviders(AcsConfig config, List<String> providers) {
                // Maps each updated provider to its version, or to an empty string when the
                // version is null; for example, providers a and b with versions "3" and null give
                // {a=3, b=}.
                final Map<String, String> map = new HashMap<>();

                for (String provider : providers) {
                    map.put(provider, config.getConfigForProvidersKeys(provider).getVersion() != null
                            ? config.getConfigForProvidersKeys(provider).getVersion()
                            : "");
                }

               // Each update replaces the whole map, and the first update releases the
               // first-session zip.
               configData.onNext(map);
            }

            @Override
            public void didFailToFetchConfigWithErrorForProviders(String error, List<ACSProvider> providers) {};
        });
    }

    /**
     * Takes only the first app_config_json value. A parse failure, such as a missing provider or a
     * non-numeric id, is logged and leaves configGroupId at -1.
     */
    private static void appConfigHandling() {
        Rx.subscribe("app_config_json", JSONObject.class)
                .take(1)
                .subscribe(appConfig::onNext
                        ,e -> { throw new OnErrorNotImplementedException(e); });
        appConfig
                .doOnNext(json -> configGroupId = Integer.parseInt(getAppConfigSmartAdsBehaviorGroupId(json)))
                .subscribe(json -> {}, e -> Logger.e(TAG, e));

    }

    /**
     * Copies the first app_json value into static fields; missing keys give empty strings, or 0
     * for build_tech_version. A versions value that is not valid JSON throws JSONException, which
     * surfaces as OnErrorNotImplementedException.
     */
    private static void appJsonHandling() {
        Rx.subscribe("app_json", JSONObject.class)
                .take(1)
                .subscribe(appJson::onNext
                        ,e -> { throw new OnErrorNotImplementedException(e); });
        appJson
                .doOnNext(json -> mainDomain = json.optString("main_analytics_domain"))
                .doOnNext(json -> reserveDomain = json.optString("reserve_analytics_domain"))
                .doOnNext(json -> innerId = json.optString("inner_id"))
                .doOnNext(json -> platform = json.optString("platform"))
                .doOnNext(json -> marketVersion = json.optString("build_name"))
                .doOnNext(json -> techVersion = json.optInt("build_tech_version"))
                .doOnNext(json -> library.onNext(new JSONObject(json.optString("versions", "{}"))))
                .subscribe(json -> Logger.d(TAG, "Bemetrics parameters were recieved from appJson")
                        ,e -> { throw new OnErrorNotImplementedException(e); });
    }

    private static void resendEvent(Map<String, Object> map){
        Rx.publish(MISSED_EVENT, TAG, map);
    }

    /**
     * zip pairs the first newSession value, the first app_json that has inner_id and the first
     * configData map. take(1) makes this chain run once, and the ACS map is discarded after
     * serving as a gate.
     */
    private static void newSessionHandling() {
        Observable
                .zip(newSession,
                        appJson
                                .doOnNext(json -> needGdpr = !json.optString("gdpr_support").equals("none"))
                                .filter(json -> json.has("inner_id"))
                                .map(json -> json.optString("inner_id")),
                        configData,
                        (p, s, m) -> Pair.create(p, s)
                )
                .take(1)
                .doOnNext(pair -> init(pair.first, pair.second))
                .doOnNext(pair -> GeneralEventsParameters.getInstance(pair.first))
                .doOnNext(pair -> generateSession())
                .doOnNext(pair -> {
                    // Install is logged only on the first launch ever and is marked before logging
                    // so it is not repeated; open is logged for every session.
                    if (Utils.isFirstLaunch(getActivity().getValue())) {
                        Utils.firstLaunch(getActivity().getValue());
                        session.logAppInstallEvent();
                    }
                })
                .doOnNext(pair -> Logger.d(TAG,"install"))
                .doOnNext(pair -> session.logAppOpenEvent())
                .doOnNext(pair -> Logger.d(TAG,"open"))
                .subscribe(pair -> {}
                        ,e -> { throw new OnErrorNotImplementedException(e); });

        // Each newSession after the first is paired with the cached inner_id and does not wait for
        // configData or check for install. An emission that arrives before app_json has delivered
        // inner_id is dropped by withLatestFrom.
        newSession.skip(1)
                .withLatestFrom(appJson
                                .filter(json -> json.has("inner_id"))
                                .take(1)
                                .map(json -> json.optString("inner_id")),
                        (s, i) -> Pair.create( s, i)
                )
                .doOnNext(pair -> init(pair.first, pair.second))
                .doOnNext(pair -> GeneralEventsParameters.getInstance(pair.first))
                .doOnNext(pair -> generateSession())
                .doOnNext(pair -> session.logAppOpenEvent())
                .subscribe(pair -> {}
                        ,e -> { throw new OnErrorNotImplementedException(e); });
    }

    /**
     * Get data for init analytics
     *
     * @param context the application context or activity context.
     * @param innerId application id.
     */

    public static void init(Context context, String innerId) {
        if (context == null) {
            throw new RuntimeException("BeMetrics Context is null!");
        }

        // A null or empty id is logged and rethrown; in the session pipelines it reaches their
        // rethrowing error handlers.
        if (!isValidAppId(innerId)) {
            final RuntimeException runtimeException = new RuntimeException("Invalid innerId");
            Logger.e(TAG, runtimeException);
            throw runtimeException;
        }

        BeMetrics.innerId = innerId;

        // Loads the persisted count only while the counter still holds the -1 sentinel.
        if(numberEvents.getValue() == -1) {
            numberEvents.onNext(PreferenceStorage.getInt(context, "data_preference", NUM_KEY));
        }

        // Storage and the crash hook are set up once, so repeated init calls do not wrap the
        // handler again.
        if (eventsStorage==null) {
            eventsStorage = new EventsStorage(context.getApplicationContext());

            final Thread.UncaughtExceptionHandler ueh = Thread.getDefaultUncaughtExceptionHandler();
            // Logs the crash on the current session, then passes the throwable to the previously
            // installed handler so default crash handling still runs.
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable throwable) {
                    session.logAppCrashEvent(thread, throwable);
                    ueh.uncaughtException(thread, throwable);
                }
            });
        }
    }

    private static boolean isValidAppId(String appId) {
        return !Utils.isStringEmptyOrNull(appId);
    }

    /**
     * Signals isInitialized first, which releases the replay of buffered events, then replaces the
     * static session with a new one for the current activity and policy status.
     */
    private static Session generateSession() {
        isInitialized.onNext(true);
        return session = new Session(getActivity().getValue(), policyHandler.getPolicyStatus());
    }

    static BehaviorSubject<Activity> getActivity() {
        return activity;
    }

    /**
     * Copies each entry into a new JSONObject as a string property.
     */
    private static JSONObject convertMap(Map<String, String> data) throws JSONException {
        JSONObject result = new JSONObject();

        for (Map.Entry<String, String> en : data.entrySet()) {
            result.put(en.getKey(), en.getValue());
        }

        return result;
    }

    public static String getMainDomain() {
        return mainDomain;
    }

    public static String getReserveDomain() {
        return reserveDomain;
    }

    public static String getInnerId() {
        return innerId;
    }

    public static String getPlatform() {
        return platform;
    }

    public static int getConfigGroupId() {
        return configGroupId;
    }

    public static int getTechVersion() {
        return techVersion;
    }

    public static String getMarketVersion() {
        return marketVersion;
    }

    public static String getVersionConfig() {
        return versionConfig;
    }

    /**
     * Returns meta.config_group_id from the first entry in acs.options whose provider is
     * smartads_behaviour. A missing acs, options or meta key raises JSONException, and no matching
     * entry raises a plain Exception.
     */
    private static String getAppConfigSmartAdsBehaviorGroupId(JSONObject appConfig) throws Exception {
        JSONArray optionsArray = appConfig.getJSONObject("acs").getJSONArray("options");
        for (int j = 0; j < optionsArray.length(); j++) {
            JSONObject providerObject = (JSONObject) optionsArray.get(j);
            if (providerObject.getString("provider").equals("smartads_behaviour")) {
                return providerObject.getJSONObject("meta").getString("config_group_id");
            }
        }
        throw new Exception("No config group id in app_config.json");
    }

    /**
     * Null before any ACS update has arrived or if conversion fails; otherwise a JSON object
     * mapping provider to version.
     */
    public static JSONObject getAcsConfigData() {
        try {
            return configData.hasValue() ? convertMap(configData.getValue()) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public static Map<String, String> getCustomData() {
        return customData;
    }
}
