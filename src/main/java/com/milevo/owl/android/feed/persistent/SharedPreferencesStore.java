/*
 * Wraps one SharedPreferences file for reading and writing string values. The file is opened once
 * in the constructor, optionally in multi-process mode.
 */
package com.milevo.owl.android.feed.persistent;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values in one SharedPreferences file.
 */
public class SharedPreferencesStore {

    private final SharedPreferences preferences;

    public SharedPreferencesStore(Context context, String name, boolean multiProcess) {
        preferences = context.getSharedPreferences(name,
                multiProcess ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
    }

    /**
     * Returns "" when nothing is stored under the key.
     */
    public String get(String key) {
        return preferences.getString(key, "");
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    public void put(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a following get
        // already sees the value.
        preferences.edit().putString(key, value).apply();
    }
}
