/*
 * Keeps string key/value pairs in a private SharedPreferences file so they outlive the process. A
 * caller creates the shared object with getInstance(Context), later code fetches it with
 * getInstance(), and every method reads or edits that one file.
 */
package com.drarevan.wave.util;

import android.content.Context;
import android.content.SharedPreferences;

public class AppCache {

    private static final String PREFERENCES_NAME = "AppCache";
    private static AppCache instance;

    private SharedPreferences preferences;

    private AppCache(Context context) {
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static AppCache getInstance() {
        return instance;
    }

    /**
     * Builds a new object on every call and replaces the shared one; getInstance() returns null
     * until this has run once.
     */
    public static AppCache getInstance(Context context) {
        instance = new AppCache(context);
        return AppCache.getInstance();
    }

    public void setValue(String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // getValue right after already sees the new value.
        this.preferences.edit().putString(key, value).apply();
    }

    public String getValue(String key) {
        // Returns null for a key that was never set or was removed.
        return this.preferences.getString(key, null);
    }

    public Boolean hasValue(String key) {
        return this.preferences.contains(key);
    }

    public void remove(String key) {
        this.preferences.edit().remove(key).apply();
    }

    public void clear() {
        // Removes every key in the file, not only keys set through setValue.
        this.preferences.edit().clear().apply();
    }
}
