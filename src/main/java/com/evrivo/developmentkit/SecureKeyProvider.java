/*
 * Produces a 16-byte key. It first stops the process on a rooted device, then starts three worker
 * threads, waits on a latch for four count-downs, and copies chosen bytes from their outputs into
 * a 32-byte buffer. The worker outputs are wiped once copied. Nothing shown here assigns the
 * offset fields or secondaryTable, yet the assembly reads them as soon as the latch opens.
 */
package com.evrivo.developmentkit;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.CountDownLatch;

import javax.security.auth.x500.X500Principal;

public final class SecureKeyProvider {
    /**
     * Static, so all instances share it. When set, deriveKey returns this very array and skips the
     * root checks and workers. clearCachedKey wipes its contents in place, so any caller still
     * holding the array sees it wiped.
     */
    public static volatile byte[] cachedKey;
    public final Context context;
    /**
     * Every index computed during assembly must fall within 0..31, or the write throws
     * ArrayIndexOutOfBoundsException.
     */
    public byte[] key = new byte[32];
    public int offsetA;
    public int offsetB;
    public int offsetC;
    public int offsetD;
    public int offsetE;
    public KeyLoadWorker secondaryTable;
    public CountDownLatch workersLatch;

    static {
        new X500Principal("CN=Android Debug,O=Android,C=US");
    }

    public SecureKeyProvider(Context context) {
        this.context = context;
    }

    /**
     * Synchronized on the class. With no cached key it does nothing.
     */
    public synchronized static void clearCachedKey(){
        if (cachedKey == null)
            return;
        Util.wipe(cachedKey);
        cachedKey = null;
    }

    public final byte[] deriveKey() {
        // Without a context, a new 16-byte array is returned and no checks or workers run.
        if (this.context == null) return new byte[16];
        if (cachedKey != null) return cachedKey;

        // Root detection: test-keys build, known su binaries, or "which su" output
        boolean rooted = false;

        String tags = android.os.Build.TAGS;
        // Each later check runs only if the earlier ones found nothing. Build.TAGS can be null,
        // hence the guard.
        if (tags != null && tags.contains("test-keys")) rooted = true;

        if (!rooted) {
            String[] paths = {
                    "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
                    "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                    "/system/bin/failsafe/su", "/data/local/su"};
            for (String path : paths) {
                if (new File(path).exists()) { rooted = true; break; }
            }
        }

        if (!rooted) {
            java.lang.Process process = null;
            BufferedReader reader = null;
            try {
                process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                // Any output line from which counts as a find. A missing binary or a failed exec
                // is swallowed and leaves rooted false, and the finally block still destroys the
                // process and closes the reader.
                if (reader.readLine() != null) rooted = true;
            } catch (Throwable ignored) {
            } finally {
                if (process != null) process.destroy();
                if (reader != null) try { reader.close(); } catch (IOException ignored) {}
            }
        }

        if (rooted) {
            // After reporting code 56 and shutting the service down, the process kills itself, so
            // nothing below runs on a rooted device.
            ErrorReporter.report(this.context, 56);
            TaptapService.shutdown();
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        // Three workers started here plus the secondary table count down the latch
        this.workersLatch = new CountDownLatch(4);
        ByteHelper keyDecryptTask = new ByteHelper(0);
        ByteHelper keyDecryptTask2 = new ByteHelper(1);
        KeyLoadWorker keyLoadWorker = new KeyLoadWorker(0);
        keyDecryptTask.context = this.context;
        keyDecryptTask.owner = this;
        new Thread(keyDecryptTask).start();
        keyDecryptTask2.context = this.context;
        keyDecryptTask2.owner = this;
        new Thread(keyDecryptTask2).start();
        keyLoadWorker.context = this.context;
        keyLoadWorker.owner = this;
        new Thread(keyLoadWorker).start();
        try {
            // Blocks the calling thread until all four count-downs arrive. If interrupted, it
            // prints the trace and goes on to assembly anyway.
            this.workersLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Assemble the key from scattered bytes of the worker outputs
        this.key[ByteHelper.scrambleByte(this.offsetB)] = keyDecryptTask.decrypted[ByteHelper.scrambleByte(this.offsetC)];
        this.key[ByteHelper.combineBytes(this.offsetA, this.offsetB, this.offsetC)] = keyDecryptTask.decrypted[ByteHelper.accumulateFloat(this.offsetD) + 1];
        this.key[ByteHelper.combineBytes(this.offsetA, this.offsetB, this.offsetC) + ByteHelper.combineBytes(this.offsetD, this.offsetE, this.offsetC)] = keyDecryptTask.decrypted[ByteHelper.computeScaled(this.offsetA) - 3];
        this.key[ByteHelper.mapFloatToInt(this.offsetB) * 2] = keyDecryptTask.decrypted[ByteHelper.accumulateFloat(this.offsetA) + 5];
        this.key[(ByteHelper.mapFloatToInt(this.offsetB) * 2) + ByteHelper.accumulateFloat(this.offsetA)] = keyDecryptTask2.decrypted[ByteHelper.scrambleByte(this.offsetC)];
        this.key[ByteHelper.accumulateFloat(this.offsetA)] = keyDecryptTask2.decrypted[ByteHelper.accumulateFloat(this.offsetE) + 1];
        this.key[ByteHelper.combineBytes(this.offsetA, this.offsetB, this.offsetC) + ByteHelper.accumulateFloat(this.offsetD)] = keyDecryptTask2.decrypted[ByteHelper.computeScaled(this.offsetA) - 3];
        this.key[ByteHelper.mapFloatToInt(this.offsetB) + 3] = keyDecryptTask2.decrypted[ByteHelper.mapFloatToInt(this.offsetD)];
        this.key[ByteHelper.combineBytes(this.offsetA, this.offsetB, this.offsetC) + 6] = keyLoadWorker.table[ByteHelper.scrambleByte(this.offsetC)];
        this.key[ByteHelper.computeScaled(this.offsetE) * 2] = keyLoadWorker.table[ByteHelper.accumulateFloat(this.offsetE) + 1];
        this.key[ByteHelper.accumulateFloat(this.offsetE) + ByteHelper.accumulateFloat(this.offsetD)] = keyLoadWorker.table[ByteHelper.combineBytes(this.offsetA, this.offsetD, this.offsetE)];
        this.key[ByteHelper.mapFloatToInt(this.offsetB)] = keyLoadWorker.table[ByteHelper.accumulateFloat(this.offsetA) + 5];
        this.key[ByteHelper.computeScaled(this.offsetD)] = this.secondaryTable.table[ByteHelper.scrambleByte(this.offsetC)];
        this.key[(ByteHelper.mapFloatToInt(this.offsetB) + 6) - ByteHelper.accumulateFloat(this.offsetA)] = this.secondaryTable.table[ByteHelper.accumulateFloat(this.offsetD) + ByteHelper.accumulateFloat(this.offsetE)];
        this.key[ByteHelper.computeScaled(this.offsetD) + 7 + ByteHelper.accumulateFloat(this.offsetD)] = this.secondaryTable.table[ByteHelper.accumulateFloat(this.offsetA) + 3];
        this.key[ByteHelper.mapFloatToInt(this.offsetB) / 2] = this.secondaryTable.table[ByteHelper.computeScaled(this.offsetD) - 1];

        // Wiping comes only after all sixteen copies, because the copies read the source arrays
        // directly.
        Util.wipe(keyDecryptTask.decrypted);
        Util.wipe(keyDecryptTask2.decrypted);
        Util.wipe(keyLoadWorker.table);
        Util.wipe(this.secondaryTable.table);

        // Returns the range Util.copyRange takes from 0 to 16 of the assembled buffer.
        return Util.copyRange(0, 16, this.key);
    }
}
