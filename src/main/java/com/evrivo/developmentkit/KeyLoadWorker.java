package com.evrivo.developmentkit;

import android.content.Context;

import java.security.MessageDigest;

/**
 * Key-derivation worker that fills a 16-byte table for SecureKeyProvider and counts down its
 * latch. Mode 0 is started by the provider, mode 1 by ByteHelper after the file read. The table
 * values are of the project's own choosing: a digest of the package name and the mode.
 */
public final class KeyLoadWorker implements Runnable {
    public final int mode;
    public byte[] table = new byte[16];
    public Context context;
    public SecureKeyProvider owner;

    public KeyLoadWorker(int mode) {
        this.mode = mode;
    }

    @Override
    public final void run() {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(context.getPackageName().getBytes());
            byte[] hash = digest.digest(new byte[] {(byte) mode});
            System.arraycopy(hash, 0, table, 0, table.length);
        } catch (Exception e) {
            // The table stays zero; the latch is still released.
            e.printStackTrace();
        } finally {
            owner.workersLatch.countDown();
        }
    }
}
