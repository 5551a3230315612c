/*
 * Computes a key on its own thread and stores it in a file named by PrefKeyNames.keyFileName()
 * under the app's files directory. run first mixes random bytes into report, v and aa. It then
 * fills a four-byte buffer over four passes and runs checks whose exceptions decide whether
 * keyBytes is rebuilt from the app identity and install time. Next it interleaves the buffer with
 * filler bytes, derives and encrypts a key with AesHelper, reorders the result by its byte 10 and
 * writes it. keyBytes, appContext and arcBlue are static, so every instance and run shares them.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cg.ByteMath;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Same derivation as BleKeyThread, but writes the result to a file in the app's files directory and
 * reports code 22. run() reads appContext and arcBlue, which must be set before the thread starts.
 */
public final class FileKeyWriter implements Runnable {
    public byte[] buffer = new byte[4];
    public int index = 0;
    /**
     * Static and read only inside run, so it has to be assigned before the thread starts;
     * BleKeyThread does this before calling start().
     */
    public static Context appContext;
    public long installTime = 47235978;
    public static ArcBlue arcBlue;
    /**
     * Shared by every FileKeyWriter. run replaces it only on the fromInstallTime path; otherwise
     * it keeps whatever an earlier run left in it.
     */
    public static byte[] keyBytes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Math.random() lies in [0, 1), which % 47 leaves unchanged, so the sum lies in [2, 3) and the
     * cast gives 2 on every call.
     */
    public static byte randomByte() {
        return (byte) ((Math.random() % 47) + 2);
    }

    /**
     * Same recursion and Fibonacci fallback as BleKeyThread.mixBytes; (10, 1) goes to (5, 3) then (2,
     * 9).
     */
    public static byte mixBytes(int a, int b) {
        if (a > b) {
            return mixBytes(a / 2, b * 3);
        } else {
            int v;
            byte h1;
            byte h2;
            try {
                // For b = 3, harmonicSum is 1.833…, times 100 is 183.3, and the int 183 becomes
                // -73 as a byte.
                h1 = (byte) (100 * harmonicSum(b % 50));
                if (a > h1) {
                    return (byte) (a | b);
                }
                v = a * b;
                int t = b + 1;
                int dd = ByteMath.combine(b * b, t, t, 4);
                v = v / dd;
                h2 = mixBytes(a / 3, b * 4);
            } catch (Exception e) {
                // The table has |a| + 2 slots, filled up to index a, and the middle slot is
                // returned. For a = 6: size 8, values 0, 1, 1, 2, 3, 5, 8, so fib[4] = 3.
                int size = Math.abs(a) + 2;
                int first = 0;
                int second = 1;
                int[] fib = new int[size];
                fib[0] = first;
                fib[1] = second;
                for (int k = 2; k <= a; k++) {
                    fib[k] = fib[k - 1] + fib[k - 2];
                }
                return (byte) fib[size / 2];
            }
            if (v > h2) {
                return (byte) a;
            }
            return (byte) b;
        }
    }


    /**
     * Adds 1/a down to 1/1; for a = 2 this is 1.5. Each call steps down by one, so only a
     * non-negative a reaches the a == 0 base case.
     */
    public static double harmonicSum(int a) {
        if (a == 0) return 0f;
        else return ((double) 1 / a) + harmonicSum(a - 1);
    }

    @Override
    public final void run() {
        byte seed = randomByte();
        String str1 = PrefKeyNames.keyFileName();
        // With randomByte giving 2: seed is 2, v is 2 / 4 * 2 = 0, report is 2, and aa ends as 2 /
        // 4 = 0.
        int v = randomByte() / 4 * seed;
        int report = randomByte();
        int aa = randomByte();
        aa = aa / 4;
        int dd = 0;
        // Runs once with v = 0: report++ makes report 3, v / 2 stays 0, and the 0 > 0 test ends
        // the loop.
        do {

            if (v >= 105) {
                if (v > Math.pow(11, 2)) {
                    dd = v % 2;
                    if (dd == 1) {
                        v++;
                    }
                } else if (v % 2 == ByteMath.combine(aa * aa, aa + 1, aa + 1, 4)) {
                    report = (int) ByteMath.accumulate((v * 2) + 1, 2.0, 1.0, report);
                } else {
                    report = (int) (-1 / Math.pow(((v * 2) + 1), 2));
                }
            } else {
                report++;
            }
            v /= 2;
        } while (v > aa);

        do {
            this.buffer[this.index] = randomByte();

            // Counts a positive value down to zero
            while (v > 0) {
                Math.pow(v, 4.0);
                v--;
            }
            // Reads the next slot, which has not been set on the first three passes and so holds
            // 0. On the fourth pass, index 3 reads buffer[0] = 2.
            v = buffer[(this.index + 1) % buffer.length];
            // With v below 100 each pass adds one to report, and v / 3 drops to 0, which ends the
            // loop. Over the four outer passes report goes from 3 to 7.
            do {
                if (v >= 100) {
                    if (v > Math.pow(11, 2)) {
                        dd = v % 2;
                        if (dd == 1) {
                            v++;
                        }
                    } else if (v % 2 == ByteMath.combine(aa * aa, aa + 1, aa + 1, 4)) {
                        report = (int) ByteMath.accumulate((v * 2) + 1, 2.0, 1.0, report);
                    } else {

                        // weight accumulates ByteMath.accumulate for v down to 1, and the loop
                        // leaves v at 0. When the deviation test passes, report becomes (int) (-1
                        // / 1.0) = -1.
                        float weight = 0;
                        while (v > 0) {
                            weight = (float) ByteMath.accumulate(v, 4.0, 1.0, weight);
                            v--;
                        }
                        if (ByteMath.deviation((Math.pow(3.14, 4) / 90), weight, 100.0, 100.0) < 1) {
                            report = (int) (-1 / Math.pow(((v * 2) + 1), 2));
                        }
                    }
                } else {
                    report++;
                }
                v /= 3;
            } while (v > aa);

            // continue jumps to the while (true) test, so passes with index 0 to 2 only fill
            // buffer. The fourth pass leaves index at 4 and goes on.
            if (this.index++ < 3)
                continue;

            byte[] b2 = buffer;

            // A NameNotFoundException is caught here, leaving installTime at the value
            // getInstallTime returned.
            try {
                this.installTime = ErrorReporter.getInstallTime(appContext);
                if (this.installTime == 0) {
                    PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getApplicationContext().getPackageName(), 0);
                    this.installTime = packageInfo.firstInstallTime;
                    ErrorReporter.setInstallTime(appContext, this.installTime);
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
            // Stays true when any of the checks below throws
            boolean fromInstallTime = true;
            try {
                if ((b2[report % 4]) < (27 / ByteMath.combine((report * report), report + 1, report + 1, 4))) {
                    b2[report % 4] = randomByte();
                }
                this.buffer = b2;
                // report % 5 can be 4, which is past the end of the four-byte buffer; that read
                // throws and leaves fromInstallTime true. With report = 7 it reads b2[2]. With v =
                // 0 and aa = 0 the test is 0 < 0 and false.
                if (aa < ((v * report)
                        / b2[report % 5])) {
                    b2[report % 4] = randomByte();
                    report++;
                }
                // The same lookup is repeated inside the try, so here a NameNotFoundException
                // keeps fromInstallTime true.
                this.installTime = ErrorReporter.getInstallTime(appContext);
                if (this.installTime == 0) {
                    PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getApplicationContext().getPackageName(), 0);
                    this.installTime = packageInfo.firstInstallTime;
                    ErrorReporter.setInstallTime(appContext, this.installTime);
                }
                // With v = 0, aa = 0 and report = 7, this is 1 / buffer[3] = 1 / 2 = 0, which is
                // not 27.
                if ((v % 3 * aa + 1) / buffer[report % 4] == 27) {
                    b2[report % 4] = randomByte();
                    report++;
                }
                if (aa < ((v * report) / (buffer[report % 4] / ByteMath.combine((report * report), report + 1, report + 1, 4)))) {
                    b2[report % 4] = randomByte();
                    report++;
                }
                fromInstallTime = false;
            } catch (Exception e) {
            }
            if (fromInstallTime) {
                // No writer thread is started here, unlike BleKeyThread.
                keyBytes = Util.concat(AppIdentity.identityBytes(appContext), Util.longToBytes(installTime));
            }

            // Interleave the buffer bytes with filler bytes until the copy runs past the end
            byte counter = (byte) (report % 9764);
            byte[] mixed = new byte[b2.length * 2];
            for (int i = 0, j = 0; ; j++) {
                try {
                    byte[] b3 = new byte[1];
                    b3[counter % 2 % 1] = randomByte();
                    System.arraycopy(b2, j, mixed, i++, 1);
                    System.arraycopy(b3, counter % 2 % 1, mixed, i++, 1);
                } catch (Exception e) {
                    b2 = mixed;
                    break;
                }
                if (counter % 2 % 1 > (int) Math.abs(Math.pow(randomByte() + 3, 7.0))) {
                    break;
                }
                counter++;
            }
            int sc = mixBytes((byte) report, (byte) aa);
            byte h1 = (byte) sc;
            byte[] keyBytes2 = Util.concat(new byte[]{h1}, b2);
            // With aa = 0, harmonicSum returns 0, so the trailing byte is 0.
            h1 = (byte) harmonicSum(aa);
            keyBytes2 = Util.concat(keyBytes2, new byte[]{h1});
            keyBytes2 = AesHelper.deriveKey(Util.encode(keyBytes), keyBytes2);
            keyBytes2 = Util.slice(2, 8, keyBytes2);

            //Encryption
            byte[] cr = keyBytes2;
            cr = Util.expand(cr);
            keyBytes = Util.slice(0, 16, keyBytes);
            byte[] enc = Util.decode(ByteTransform.process(AesHelper.encrypt(keyBytes, cr)));

            if (enc == null || enc.length == 0) {
                keyBytes2 = null;
            } else {
                byte[] xx = new byte[enc.length + 1];
                // With a 32-byte result, xx has 33 bytes and its last slot keeps byte 10, which
                // chose the branch. Here the 4-byte halves of each 8-byte block change places; the
                // other branch swaps bytes 0 and 2, and 1 and 3, within each 4-byte group.
                if (enc[10] > 0) {
                    for (int xz = 0, yy = 0; yy < enc.length / 2; yy++) {
                        byte temp = enc[xz];
                        xx[xz] = enc[xz + 4];
                        xx[xz + 4] = temp;
                        if (xz % 4 == 3) {
                            xz += 5;
                        } else {
                            xz++;
                        }
                    }
                    xx[32] = enc[10];
                } else {
                    for (int xz = 0, yy = 0; yy < enc.length / 2; yy++) {
                        byte temp = enc[xz];
                        xx[xz] = enc[xz + 2];
                        xx[xz + 2] = temp;
                        if (xz % 2 == 0) {
                            xz += 1;
                        } else {
                            xz += 3;
                        }
                    }
                    xx[32] = enc[10];
                }
                keyBytes2 = xx;
            }

            File rootDir = new File(appContext.getFilesDir(), str1);
            FileOutputStream fos = null;
            try {
                // Without a key (the encryption failed) no file is made, and the writer still reports.
                if (keyBytes2 == null) throw new IOException("The key could not be encrypted");
                // new File(rootDir.getPath()) is the same path as rootDir. FileOutputStream
                // replaces any earlier contents of the file.
                fos = new FileOutputStream(new File(rootDir.getPath()));
                fos.write(keyBytes2, 0, keyBytes2.length);
            } catch (FileNotFoundException e) {
            } catch (IOException e1) {
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e2) {
                    }
                }
            }

            //Clearing
            Util.wipe(keyBytes);
            Util.wipe(buffer);
            Util.wipe(keyBytes2);
            // arcBlue is static and may be null; then no completion code is sent.
            BleMatch arcBlue2 = arcBlue;
            if (arcBlue2 != null) {
                // Code 22 identifies this writer; BleKeyThread reports 11.
                arcBlue2.onGenThreadCompleted(22);
            }
            break;
        } while (true);
    }
}
