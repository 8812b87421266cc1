/*
 * Wraps the default SharedPreferences with one-call getters and setters, so values set here share
 * keys with those the preference screens write.
 */
package it.developing.ico2k2.luckyplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings: the default shared preferences, which the preference screens write too.
 */
public class SettingsStore {
    protected SharedPreferences preferences;

    public SettingsStore(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    /**
     * A missing key and a stored 0 both give 0; use contains to tell them apart.
     */
    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    /**
     * apply updates the in-memory values at once and writes to disk in the background, so a
     * following get already sees the new value.
     */
    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void clear() {
        preferences.edit().clear().apply();
    }
}
