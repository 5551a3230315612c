package com.evrivo.developmentkit;

import java.util.ArrayList;

/** The registered revoke-timing observers. */
public final class onRevokeTimingSubject {
    public static final ArrayList<onRevokeTimingNotification> observers = new ArrayList<>();

    private onRevokeTimingSubject() {
    }
}
