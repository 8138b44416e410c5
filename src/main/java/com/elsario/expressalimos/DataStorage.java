package com.elsario.expressalimos;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps the login data in the app's SharedPreferences. */
public class DataStorage {

    private final SharedPreferences preferences;

    public DataStorage(Context context) {
        preferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
    }

    public void saveData(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /** Returns null for a key that was never saved. */
    public String getData(String key) {
        return preferences.getString(key, null);
    }
}
