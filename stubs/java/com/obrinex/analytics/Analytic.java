/*
 * Stand-in: a small working replacement for the base class of the maker's analytics core, which
 * can't be had here. register feeds the activity streams from the Application's lifecycle.
 */
package com.obrinex.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

public class Analytic {

    /**
     * The resumed activity.
     */
    protected static final BehaviorSubject<Activity> activity = BehaviorSubject.create();
    /**
     * The activity that starts a session: the first one resumed after start, and each one resumed
     * after the app was hidden.
     */
    protected static final BehaviorSubject<Activity> newSession = BehaviorSubject.create();
    /**
     * The activity whose stop leaves no activity started.
     */
    protected static final PublishSubject<Activity> appHide = PublishSubject.create();

    private static final PolicyHandler policyHandler = new PolicyHandler();
    private static final AdStatus adStatus = new AdStatus();

    private static int started;
    private static boolean inSession;

    public static PolicyHandler getPolicyHandler() {
        return policyHandler;
    }

    public static AdStatus getAdsHandler() {
        return adStatus;
    }

    public static void register(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {}

            @Override
            public void onActivityStarted(Activity a) {
                started++;
            }

            @Override
            public void onActivityResumed(Activity a) {
                activity.onNext(a);
                if (!inSession) {
                    inSession = true;
                    newSession.onNext(a);
                }
            }

            @Override
            public void onActivityPaused(Activity a) {}

            @Override
            public void onActivityStopped(Activity a) {
                if (--started == 0) {
                    inSession = false;
                    appHide.onNext(a);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity a) {}
        });
    }
}
