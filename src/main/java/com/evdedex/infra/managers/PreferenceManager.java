package com.evdedex.infra.managers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept in the app's SharedPreferences, each under a key and a brand id.
 */
public class PreferenceManager {

    private static final String PREFERENCES_NAME = "evdedex_monitoring";
    private static final PreferenceManager instance = new PreferenceManager();

    private SharedPreferences preferences;

    public static PreferenceManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String getStringValue(String key, String brandId, String defaultValue) {
        return preferences.getString(brandId + "_" + key, defaultValue);
    }

    public void setStringValue(String key, String brandId, String value) {
        preferences.edit().putString(brandId + "_" + key, value).apply();
    }
}
