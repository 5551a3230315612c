package org.codehaus.groovy.transform.stc;

import java.util.ArrayList;

/**
 * The project's own helper under this name (not Groovy's); members are added as their callers
 * need them. h: the reader listeners DeviceEventNotifier tells (com.evrivo.developmentkit.DeviceListener).
 * A: hands a UUID lookup's result (com.evrivo.developmentkit.OAuthCommunicator) to its UuidCallback.
 */
public final class k_2 {
    public static final ArrayList h = new ArrayList();

    private k_2() {
    }

    /** Told a UUID lookup's result; uuid and serverName are null when the server failed. */
    public interface UuidCallback {
        void onUuidResult(String uuid, String serverName, int status, boolean secureCard, String error);
    }

    public static void A(UuidCallback callback, String uuid,
                         String serverName, int status, boolean secureCard, String error) {
        if (callback != null) {
            callback.onUuidResult(uuid, serverName, status, secureCard, error);
        }
    }
}
