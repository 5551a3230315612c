package org.codehaus.groovy.transform.stc;

import java.util.ArrayList;

/**
 * The project's own helper under this name (not Groovy's); members are added as their callers
 * need them. h: the reader listeners DeviceEventNotifier tells (com.evrivo.developmentkit.DeviceListener).
 */
public final class k_2 {
    public static final ArrayList h = new ArrayList();

    private k_2() {
    }
}
