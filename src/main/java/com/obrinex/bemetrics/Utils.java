/*
 * Small helpers: a null-or-empty check and a first-launch flag kept as an int in the
 * data_preference file.
 */
package com.obrinex.bemetrics;

import android.content.Context;

import com.obrinex.preferences.PreferenceStorage;

final class Utils {

    private static final String FIRST_LAUNCH_KEY = "first_launch_key";

    private Utils() {}

    static boolean isStringEmptyOrNull(String string) {
        return string == null || string.isEmpty();
    }

    /**
     * True until firstLaunch has been called once on this install.
     */
    static boolean isFirstLaunch(Context context) {
        // Zero when nothing is stored, the default PreferenceStorage.getInt gives for a missing
        // key.
        return PreferenceStorage.getInt(context, "data_preference", FIRST_LAUNCH_KEY) == 0;
    }

    static void firstLaunch(Context context) {
        PreferenceStorage.putInt(context, "data_preference", FIRST_LAUNCH_KEY, 1);
    }
}
