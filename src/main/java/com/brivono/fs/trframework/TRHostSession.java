package com.brivono.fs.trframework;

import java.util.HashMap;

/** A host session; activeSessions holds the running ones (lock it to use it). */
public final class TRHostSession {

    public static final HashMap<String, TRHostSession> activeSessions = new HashMap<>();
}
