/*
 * Keeps one cached wrapper per preferences-file name over Android SharedPreferences, and stores or
 * reads typed values through it. getInstance creates the name-to-instance map on first use. It
 * falls back to the class simple name when no name is given, and builds a wrapper only on the
 * first request for a name, so later calls with that name return the same object. put picks the
 * editor method from the value's runtime type and commits at once. get picks the reader method
 * from the default's runtime type, so the default must have the same type as the stored value.
 */
package com.evvodex.wkz.weex.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * KeyStore
 */

public class KeyStore {
    /**
     * Keyed by preferences-file name; it stays null until the first getInstance call.
     */
    private static Map<String, KeyStore> mapKeyStores;
    private SharedPreferences preferences;

    public static KeyStore getInstance(Context mContext) {
        return getInstance(mContext, null);
    }

    public static KeyStore getInstance(Context mContext, String name) {
        if (mapKeyStores == null) {
            mapKeyStores = new HashMap<String, KeyStore>();
        }
        if (name == null) {
            name = KeyStore.class.getSimpleName();
        }
        if (mapKeyStores.get(name) == null) {
            mapKeyStores.put(name, new KeyStore(mContext, name));
        }

        return mapKeyStores.get(name);
    }

    private KeyStore(Context context, String name) {
        // Each name maps to its own private preferences file, and only the Context from the first
        // call for a name is used.
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public SharedPreferences.Editor getEditor() {
        return preferences.edit();
    }

    public SharedPreferences getSharedPreferences() {
        return preferences;
    }

    /**
     * @param key   key
     * @param value value
     * @return KeyStore
     */

    public KeyStore put(String key, Object value) {
        SharedPreferences.Editor editor = getEditor();
        // A null value goes through putString, which the Android editor treats as removing the
        // key; a value matching none of the checks changes nothing, but commit still runs.
        if (value == null || value instanceof String) {
            editor.putString(key, (String) value);
        }
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        }
        if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        }
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        }
        if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        }
        if (value instanceof Set) {
            editor.putStringSet(key, (Set<String>) value);
        }
        // commit writes synchronously before put returns, and returning this allows chaining, e.g.
        // put("a", 1).put("b", true).
        editor.commit();
        return this;
    }

    /**
     * @param key           key
     * @param defaultObject defaultObject
     * @param <T>           T
     * @return T
     */

    @SuppressWarnings("unchecked")
    public <T> T get(String key, T defaultObject) {
        Object value = null;
        // The default's runtime type chooses the reader: get("n", 0) reads an int and get("n", 0L)
        // reads a long; a null default reads a string, and a default of any other type returns
        // null.
        if (defaultObject == null || defaultObject instanceof String) {
            value = preferences.getString(key, (String) defaultObject);
        }
        if (defaultObject instanceof Boolean) {
            value = preferences.getBoolean(key, (Boolean) defaultObject);
        }
        if (defaultObject instanceof Float) {
            value = preferences.getFloat(key, (Float) defaultObject);
        }
        if (defaultObject instanceof Integer) {
            value = preferences.getInt(key, (Integer) defaultObject);
        }
        if (defaultObject instanceof Long) {
            value = preferences.getLong(key, (Long) defaultObject);
        }
        if (defaultObject instanceof Set) {
            value = preferences.getStringSet(key, (Set<String>) defaultObject);
        }
        return (T) value;
    }

    public void clear() {
        // Removes every key in this file only; the cached wrapper stays in the map and can still
        // be used.
        if (preferences != null) {
            preferences.edit().clear().commit();
        }
    }

}
