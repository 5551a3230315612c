/*
 * Derives a key on a background thread and saves it in SharedPreferences, then reports code 11 to
 * the static ArcBlue instance. run fills a four-byte buffer over four passes and puts it through
 * arithmetic checks. It then interleaves the buffer with filler bytes and frames it with a
 * mixBytes byte and a harmonicSum byte. The result goes with keyBytes through AesHelper.deriveKey
 * and AesHelper.encrypt, and is reordered according to its byte 10 before it is stored. When any
 * check throws, keyBytes is rebuilt from the app identity and install time, and a FileKeyWriter
 * thread is started with the same static ArcBlue. The context field and arcBlueInstance must be
 * set before start().
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import cg.ByteMath;

public final class BleKeyThread extends Thread {
    public Context context;
    public static ArcBlue arcBlueInstance;
    /**
     * Static, so every BleKeyThread shares it and it carries over between runs; run replaces it
     * only on the fromInstallTime path, and cuts it with Util.slice before encrypting.
     */
    public static byte[] keyBytes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * One byte is set per pass of the outer loop, at position index.
     */
    public byte[] buffer = new byte[4];
    public int index = 0;
    public long installTime = 29;
    public final int randomOffset = 3;
    public final int randomRange = 50;

    @Override
    public final void run() {
        String str1 = PrefKeyNames.preferencesName();
        String str2 = PrefKeyNames.preferenceKey();
        int report;
        do {
            this.buffer[this.index] = randomByte();
            report = randomByte();
            int diff = randomByte();
            // randomByte gives 3 here, so diff is 3 / 4 + 1 = 1 by integer division.
            diff = (diff / 4) + 1;
            int v = (int) buffer[index];
            int dd = 0;
            // Runs at least once. With v = 3, diff = 1 and report starting at 3, it takes the
            // report++ branch twice, ending with report = 5 and v = 1.
            do {
                if (v >= 100) {
                    if (v > Math.pow(randomRange / 4, 2)) {
                        dd = v % 2;
                        if (dd == 1) {
                            v++;
                        }
                    } else if (v % 2 == ByteMath.combine(diff * diff, diff + 1, diff + 1, 4)) {
                        report = (int) ByteMath.accumulate((v * 2) + 1, 2.0, 1.0, report);
                    } else {
                        report = (int) (-1 / Math.pow(((v * 2) + 1), 2));
                    }
                } else {
                    report++;
                }
            } while (--v > diff);

            // index is compared before it is incremented. Passes with index 0, 1 and 2 only fill
            // buffer; the fourth pass runs this block and then leaves the outer loop through the
            // break at its end.
            if (this.index++ >= 3) {
                byte[] b2 = buffer;
                int product = v * report;
                // Stays true when any of the checks below throws
                boolean fromInstallTime = true;
                try {
                    // A buffer byte of 0 makes a division here throw ArithmeticException, which
                    // skips to the catch with fromInstallTime still true. With v = 1 and report =
                    // 5, product is 5 and b2[1] is 3, so the test is 1 < 1 and false.
                    if (diff < product / b2[report % 4]) {
                        b2[report % 4] = randomByte();
                        report++;
                    }
                    if ((v % 3 * diff + 1) / buffer[report % 4] == 13) {
                        b2[report % 4] = randomByte();
                        report++;
                    }
                    // When ErrorReporter holds 0, the package's firstInstallTime is read from
                    // PackageManager and handed back to ErrorReporter.setInstallTime. A
                    // NameNotFoundException here also leaves fromInstallTime true.
                    this.installTime = ErrorReporter.getInstallTime(this.context);
                    if (this.installTime == 0) {
                        PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(this.context.getApplicationContext().getPackageName(), 0);
                        this.installTime = packageInfo.firstInstallTime;
                        ErrorReporter.setInstallTime(this.context, this.installTime);
                    }
                    if (diff < ((v * report) /
                            (buffer[report % 4] / ByteMath.combine((report * report), report + 1, report + 1, 4)))) {
                        b2[report % 4] = randomByte();
                        report++;
                    }
                    if ((buffer[report % 4]) < (27 / ByteMath.combine((report * report), report + 1, report + 1, 4))) {
                        b2[report % 4] = randomByte();
                    }
                    this.buffer = b2;
                    fromInstallTime = false;
                } catch (Exception e1) {
                }
                if (fromInstallTime) {
                    // Derive the key from the app identity and install time and start the file writer as well
                    keyBytes = Util.concat(AppIdentity.identityBytes(this.context), Util.longToBytes(this.installTime));
                    // FileKeyWriter.run reads appContext and arcBlue as static fields, so setting
                    // them after the writer is built but before start() is enough.
                    FileKeyWriter writer = new FileKeyWriter();
                    FileKeyWriter.appContext = this.context;
                    FileKeyWriter.arcBlue = BleKeyThread.arcBlueInstance;
                    new Thread(writer).start();
                }

                // Interleave the buffer bytes with filler bytes until the copy runs past the end
                byte counter = (byte) (report % 2000);
                // counter % 2 % 1 is 0 for every counter, so each filler byte passes through
                // b3[0]. For a four-byte b2, mixed fills as b0, f, b1, f, b2, f, b3, f; the copy
                // with j = 4 throws, and that catch is where b2 becomes mixed. The break below
                // never fires, since its left side is 0 and its right side is not negative.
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

                // With diff = 1, harmonicSum gives 1.0, so the trailing byte is 1.
                int sc = mixBytes((byte) report, (byte) diff);
                byte h1 = (byte) sc;
                byte[] keyBytes2 = Util.concat(new byte[]{h1}, b2);
                h1 = (byte) harmonicSum(diff);
                keyBytes2 = Util.concat(keyBytes2, new byte[]{h1});
                keyBytes2 = AesHelper.deriveKey(Util.encode(keyBytes), keyBytes2);
                keyBytes2 = Util.slice(2, 8, keyBytes2);

                //Encryption
                keyBytes2 = Util.expand(keyBytes2);
                keyBytes = Util.slice(0, 16, keyBytes);
                byte[] encryptedText = Util.decode(ByteTransform.process(AesHelper.encrypt(keyBytes, keyBytes2)));

                if (encryptedText == null || encryptedText.length == 0) {
                    keyBytes2 = null;
                } else {
                    // xx is one byte longer than the encrypted result. With a 32-byte result,
                    // index 32 is its last slot, and it keeps byte 10, which chose the branch. In
                    // this branch xz runs 0, 1, 2, 3, 8, 9, 10, 11 and so on, so the two 4-byte
                    // halves of each 8-byte block change places.
                    byte[] xx = new byte[encryptedText.length + 1];
                    if (encryptedText[10] > 0) {
                        for (int xz = 0, yy = 0; yy < encryptedText.length / 2; yy++) {
                            byte temp = encryptedText[xz];
                            xx[xz] = encryptedText[xz + 4];
                            xx[xz + 4] = temp;
                            if (xz % 4 == 3) {
                                xz += 5;
                            } else {
                                xz++;
                            }
                        }
                        xx[32] = encryptedText[10];
                    } else {
                        // Here xz runs 0, 1, 4, 5, 8, 9 and so on, so within each 4-byte group
                        // byte 0 changes place with byte 2 and byte 1 with byte 3.
                        for (int xz = 0, yy = 0; yy < encryptedText.length / 2; yy++) {
                            byte temp = encryptedText[xz];
                            xx[xz] = encryptedText[xz + 2];
                            xx[xz + 2] = temp;
                            if (xz % 2 == 0) {
                                xz += 1;
                            } else {
                                xz += 3;
                            }
                        }
                        xx[32] = encryptedText[10];
                    }
                    keyBytes2 = xx;
                }
                // The file and key names come from PrefKeyNames at the start of run. Mode 0 is
                // Context.MODE_PRIVATE. apply() updates memory at once and writes to disk in the
                // background.
                SharedPreferences.Editor editor = context.getSharedPreferences(str1, 0).edit();
                // Without a key (the encryption failed) nothing is stored, and the writer still reports.
                if (keyBytes2 != null) editor.putString(str2, Util.encode(keyBytes2));
                editor.apply();

                //Clearing
                Util.wipe(keyBytes);
                Util.wipe(buffer);
                Util.wipe(keyBytes2);
                // arcBlueInstance is static and may be null; then no completion code is sent.
                BleMatch arcBlue = BleKeyThread.arcBlueInstance;
                if (arcBlue != null) {
                    arcBlue.onGenThreadCompleted(11);
                }
                break;
            }
        } while (true);
    }

    /**
     * While a > b, a is halved and b tripled until a no longer exceeds b. Any exception in the
     * try, such as a zero divisor from ByteMath.combine, falls back to the Fibonacci table. The
     * recursive call at the end of the try uses a / 3 and b * 4.
     */
    public static byte mixBytes(int a, int b) {
        if (a > b) {
            return mixBytes(a / 2, b * 3);
        } else {
            int v;
            byte h1;
            byte h2;
            try {
                // The double is narrowed to int and then to byte. For b = 2, 100 * 1.5 gives 150,
                // which becomes -106 as a byte.
                h1 = (byte) (100 * harmonicSum(b % 50));
                if (a > h1) {
                    return (byte) (a | b);
                }
                v = a * b;
                int t = b + 1;
                int d = b * b;
                int dd = ByteMath.combine(d, t, t, 4);
                v = v / dd;
                h2 = mixBytes(a / 3, b * 4);
            } catch (Exception e) {
                // The table has |a| + 2 slots, filled up to index a, and the middle slot is
                // returned. For a = 4: size 6, values 0, 1, 1, 2, 3, so fib[3] = 2. For a negative
                // a the loop does not run, and the result is 0 or 1.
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
     * Sums 1/a + 1/(a-1) + … + 1/1; for a = 3 this is 1.833…. Each call steps down by one, so only
     * a non-negative a reaches the a == 0 base case.
     */
    public static double harmonicSum(int a) {
        if (a == 0) return 0f;
        else return ((double) 1 / a) + harmonicSum(a - 1);
    }

    /**
     * Math.random() lies in [0, 1), so % randomRange leaves it unchanged. Adding randomOffset
     * gives a value in [3, 4), which the cast turns into 3 on every call.
     */
    public final byte randomByte() {
        return (byte) ((Math.random() % randomRange) + randomOffset);
    }
}
