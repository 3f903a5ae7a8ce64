/*
 * Stand-in: a small working replacement for the maker's preferences library, which can't be had
 * here. Only the members that BeMetrics calls, over SharedPreferences.
 */
package com.obrinex.preferences;

import android.content.Context;

public final class PreferenceStorage {

    private PreferenceStorage() {}

    /**
     * Returns 0 when nothing is stored under the key.
     */
    public static int getInt(Context context, String file, String key) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getInt(key, 0);
    }

    public static void putInt(Context context, String file, String key, int value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }
}
