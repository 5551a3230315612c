package com.evrivo.developmentkit;

/**
 * Where the key-derivation workers keep their stored value: a preference store and key, and a
 * file name. The names are of the project's own choosing.
 */
public final class PrefKeyNames {
    private PrefKeyNames() {
    }

    public static String preferencesName() {
        return "kit_store";
    }

    public static String prefsName() {
        return preferencesName();
    }

    public static String preferenceKey() {
        return "kit_value";
    }

    public static String prefsKey() {
        return preferenceKey();
    }

    public static String keyFileName() {
        return "kit_value.bin";
    }
}
