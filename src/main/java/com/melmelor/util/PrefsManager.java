/*
 * Hands out SharedPreferences files by name, opened in private mode and cached in a map, so each
 * name goes through the Context only once; the default file is "Config_Info".
 */
package com.melmelor.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class PrefsManager {
    private final Context context;
    private Map<String, SharedPreferences> preferenceCache;

    public PrefsManager(Context context) {
        this.context = context;
        this.preferenceCache = new HashMap<>();
    }

    public SharedPreferences getDefaultPreferences() {
        return getPreferences("Config_Info");
    }

    public SharedPreferences getPreferences(String name) {
        SharedPreferences prefs = preferenceCache.get(name);
        if (prefs == null) {
            prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            preferenceCache.put(name, prefs);
        }
        return prefs;
    }

    public SharedPreferences.Editor getDefaultEditor() {
        return getEditor("Config_Info");
    }

    /**
     * edit() returns a new Editor on each call, so changes must be applied or committed on the
     * same object this returns.
     */
    public SharedPreferences.Editor getEditor(String name) {
        return getPreferences(name).edit();
    }
}
