package support;

import com.brivono.fs.trframework.DatabaseProvider;

/**
 * Registry of the framework's store provider, and the start of the device id the database key is derived from.
 */
public final class DeviceRegistry {

    public static DatabaseProvider provider;

    private DeviceRegistry() { }

    // Starts a text built with append(...).toString()
    public static StringBuilder begin(String text) {
        return new StringBuilder(text);
    }

    // Registers the store provider; the one registered before is closed.
    public static synchronized void setProvider(DatabaseProvider newProvider) {
        if (provider != null && provider != newProvider)
            provider.close();
        provider = newProvider;
    }

    public static synchronized DatabaseProvider getProvider() {
        return provider;
    }
}
