/*
 * Single process-wide wrapper around one private SharedPreferences file named by
 * PreferenceConfig.PERF_NAME. initializeInstance must run before any getInstance call, or
 * getInstance throws IllegalStateException, and later initializeInstance calls keep the first
 * instance and ignore their context.
 */
package com.drarelix.aipm.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarelix.aipm.config.PreferenceConfig;

public class PreferencesManager {

    private final SharedPreferences mPref;
    private static PreferencesManager sInstance;

    private PreferencesManager(Context context) {
        mPref = context.getSharedPreferences(PreferenceConfig.PERF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Both static methods lock on the class, so two threads initializing at once still create only
     * one instance.
     */
    synchronized public static void initializeInstance(Context context) {
        if (sInstance == null) sInstance = new PreferencesManager(context);
    }

    synchronized public static PreferencesManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException(PreferencesManager.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }

        return sInstance;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return this.mPref.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        // commit writes synchronously and blocks until stored; both setters work this way, while
        // removeKey uses apply, which updates memory at once and writes to disk in the background.
        mPref.edit().putBoolean(key, value).commit();
    }

    public String getString(String key, String defaultValue) {
        return this.mPref.getString(key, defaultValue);
    }

    public void setString(String key, String value) {
        mPref.edit().putString(key, value).commit();
    }

    public boolean isContain(String key) {
        return mPref.contains(key);
    }

    public void removeKey(String key) {
        // The contains check avoids opening an editor when the key is already absent.
        if (isContain(key)) mPref.edit().remove(key).apply();
    }
}
