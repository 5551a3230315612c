package com.evrivo.developmentkit;

import android.content.Context;

import java.util.concurrent.CountDownLatch;

/**
 * The SDK entry object: holds the application context and the card store, and starts the key
 * writers on first start. instance is the last one created; running is true while the reader
 * service works.
 */
public class ArcBlue implements BleMatch {
    public static ArcBlue instance;
    public static boolean running;

    public final Context context;
    /** Context handed to SecureKeyProvider; the application context. */
    public final Context appContext;
    public volatile int lastGenCode = -1;
    /** Set while a reader connection is up. */
    public volatile boolean connected;
    private final VcardManager vcardManager;
    /** Counted down by the writers' codes 11 and 22. */
    private final CountDownLatch writersDone = new CountDownLatch(2);

    public ArcBlue(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.appContext = this.context;
        this.vcardManager = new VcardManager();
        instance = this;
        // First start: the key writers store the device-bound key blob (prefs, then file) that
        // SecureKeyProvider reads; they report 11 and 22 through onGenThreadCompleted, and the
        // kit is ready once both have.
        if (!this.context.getSharedPreferences(PrefKeyNames.preferencesName(), 0).contains(PrefKeyNames.preferenceKey())) {
            BleKeyThread.arcBlueInstance = this;
            BleKeyThread writer = new BleKeyThread();
            writer.context = this.context;
            writer.start();
            try {
                writersDone.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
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
        if (code == 11 || code == 22) writersDone.countDown();
    }
}
