package com.evrivo.developmentkit;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Names of the visitor cards already registered, kept in shared preferences.
 */
public final class VisitorRegistry {
    private static final String PREFS = "visitor_registry";
    private static final String KEY = "names";
    private final SharedPreferences prefs;

    private VisitorRegistry(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /** Null when there is no context. */
    public static VisitorRegistry fromContext(Context context) {
        if (context == null) return null;
        return new VisitorRegistry(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE));
    }

    public void add(String name) {
        Set<String> names = new HashSet<>(prefs.getStringSet(KEY, new HashSet<>()));
        names.add(name);
        prefs.edit().putStringSet(KEY, names).apply();
    }

    public boolean contains(String name) {
        return prefs.getStringSet(KEY, new HashSet<>()).contains(name);
    }
}
