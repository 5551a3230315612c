package com.evrivo.developmentkit;

import android.content.Context;

/**
 * The SDK entry object: holds the application context and the card store. instance is the last
 * one created; running is true while the reader service works.
 */
public class ArcBlue implements BleMatch {
    public static ArcBlue instance;
    public static boolean running;

    public final Context context;
    /** Context handed to SecureKeyProvider; the application context. */
    public final Context locationProvider;
    public int lastGenCode = -1;
    /** Set while a reader connection is up. */
    public volatile boolean connected;
    private final VcardManager vcardManager;

    public ArcBlue(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.locationProvider = this.context;
        this.vcardManager = new VcardManager();
        instance = this;
    }

    public VcardManager getVcardManager() {
        return vcardManager;
    }

    public boolean isConnected() {
        return connected;
    }

    @Override
    public void onGenThreadCompleted(int code) {
        lastGenCode = code;
    }
}
