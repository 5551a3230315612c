/*
 * Recovers a 16-byte secret by AES-decrypting one stored block, once per worker thread. Mode 0
 * reads a hex string from SharedPreferences, while any other mode reads a 33-byte record from a
 * file in the app's files directory. Both paths unscramble the bytes with decodeBytes, pass them
 * through ByteDecoder.decode and hex parsing, and keep 16 bytes as the ciphertext. The AES key is
 * built from AppIdentity.getIdBytes and an install time cached through ErrorReporter, while the
 * static byte helpers supply the counters and scratch values run computes first. context and owner
 * must be set before run, which counts down owner.workersLatch when done; mode 1 also starts a
 * follow-on KeyLoadWorker.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.content.pm.PackageManager;

import mathutil.ByteMath;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Runnable worker whose public fields are assigned directly, as run itself does for the worker it
 * starts in mode 1.
 */
public final class ByteHelper implements Runnable {
    /**
     * 0 selects the SharedPreferences source; every other value selects the file source plus
     * chaining of the next worker, while isBelowThreshold, decodeBytes and the reverse helpers run
     * identical code for both.
     */
    public final int mode;

    /**
     * AES key material, cut to 16 bytes before it goes into SecretKeySpec and wiped after
     * decryption.
     */
    public byte[] keyBuffer;
    /**
     * Four-byte scratch array written by the arithmetic in run; decrypted shares it for most of
     * run, and it is wiped at the end.
     */
    public byte[] tempBuffer;
    /**
     * Despite its name, ends up holding the 16-byte ciphertext block read from storage, which is
     * the cipher input; wiped after decryption.
     */
    public byte[] ivBuffer;
    /**
     * Shares tempBuffer's array during run and holds the applyCipher result once run finishes.
     */
    public byte[] decrypted;
    /**
     * context and owner must be set before run: preferences, files and package info are read
     * through context, and owner's latch and fields are used at the end.
     */
    public Context context;
    public SecureKeyProvider owner;
    /**
     * Zero means not yet known; run fills it from ErrorReporter or PackageInfo.firstInstallTime,
     * and the catch blocks test for zero before looking it up again.
     */
    public long installTime;

    /**
     * Both branches allocate the same sizes, so mode has no effect on the initial state: 16-byte
     * keyBuffer and ivBuffer and a 4-byte tempBuffer.
     */
    public ByteHelper(int mode) {
        this.mode = mode;
        if (mode != 1) {
            keyBuffer = new byte[16];
            tempBuffer = new byte[4];
            installTime = 0;
            ivBuffer = new byte[16];
        } else {
            keyBuffer = new byte[16];
            tempBuffer = new byte[4];
            installTime = 0;
            ivBuffer = new byte[16];
        }
    }

    /**
     * Math.random() lies in [0,1), so % 22 leaves it unchanged, adding 6 gives a value in [6,7),
     * and truncation yields 6; every call returns 6, which makes base 6 and dynamicResult 36 in
     * run.
     */
    public static byte randomByte() {
        int val = (int) (Math.random() % 22 + 6);
        return (byte) val;
    }

    /**
     * Low 8 bits of ByteMath.mixInts(i*i, i+1, i+1, 4); run divides by this value, so a zero
     * result throws ArithmeticException there.
     */
    public static byte scrambleByte(int i) {
        return (byte) ByteMath.mixInts(i * i, i + 1, i + 1, 4);
    }

    /**
     * While a > b, halves a and triples b, so (10, 2) becomes (5, 6); then harmonicSum(6) is 2.45,
     * times 100 is 245, and narrowing double to byte goes through int, giving -11, so 5 > -11
     * returns (byte)(5|6) = 7. Any exception in the try, such as division by zero from mixInts,
     * goes to the fallback.
     */
    public static byte computeByte(int a, int b) {
        if (a > b) {
            return computeByte(a / 2, b * 3);
        }
        try {
            if (a > (byte) (harmonicSum(b % 50) * 100)) return (byte) (a | b);
            if (((a * b) / ByteMath.mixInts(b * b, b + 1, b + 1, 4))
                    > computeByte(a / 3, b * 4)) {
                return (byte) (a);
            } else {
                return (byte) (b);
            }
        }catch (Exception e){
            // запасной вариант: число Фибоначчи из середины ряда
            int ff = 0;
            int f1 = 1;

            // Sized |a|+2 so indices 0 and 1 exist even for a of 0 or below; the loop fills only
            // up to index a, so for a = 6 the array is 0,1,1,2,3,5,8,0 and the middle index 4
            // gives 3.
            int[] array = new int[Math.abs(a) + 2];
            array[0] = ff;
            array[1] = f1;

            for (int i = 2; i <= a; i++) {
                array[i] = array[i - 1] + array[i - 2];
            }
            return (byte) array[array.length / 2];
        }
    }

    /**
     * Adds half of mapFloatToInt(aa), narrowed to a byte, and accumulateFloat(bb) as ints, then
     * narrows the sum; c does not enter the result.
     */
    public static byte combineBytes(int aa, int bb, int c) {
        return (byte) ((byte) (mapFloatToInt(aa) / 2) + accumulateFloat(bb));
    }

    /**
     * Recursive sum 1/n + ... + 1/1 with 0 for n = 0, so 3 gives 1/3 + 1/2 + 1 ≈ 1.833; recursion
     * depth equals n.
     */
    public static double harmonicSum(int n) {
        return n == 0 ? 0 : (1.0 / n) + harmonicSum(n - 1);
    }

    /**
     * Feeds i = target, target−1, ... while i > 0 through ByteMath.addPowerTerm(i, 4.0, 1.0, acc),
     * so target ≤ 0 leaves the sum 0. A relative deviation from 3.14^4/90 above 1 returns 0;
     * otherwise (s+2)(s+1)+1 is truncated, narrowed to a byte, and only then is 1 subtracted, so
     * results lie in -129..126.
     */
    public static int mapFloatToInt(float target) {
        float accumulatedValue = 0.0f;
        float i = target;

        while (!(i <= 0)) {
            accumulatedValue = (float) ByteMath.addPowerTerm(i, 4.0, 1.0, accumulatedValue);
            i--;
        }

        if (ByteMath.relativeDeviation(Math.pow(3.14, 4) / 90.0, accumulatedValue, 100.0f, 100.0f) > 1.0)
            return 0;

        return (byte) (int) ((accumulatedValue + 2f) * (accumulatedValue + 1f) + 1f) - 1;
    }

    /**
     * Uses only value, returning half of mapFloatToInt(value) narrowed to a byte; factor does not
     * affect the result.
     */
    public static byte halveValue(int value, int factor) {
        return (byte) (mapFloatToInt(value) / 2);
    }

    /**
     * Same accumulation and deviation test as mapFloatToInt but returns the truncated sum itself
     * as a byte; run subtracts two of these as a divisor, so equal results for i and base make it
     * zero.
     */
    public static byte accumulateFloat(int target) {
        float accumulatedValue = 0.0f;
        float i = target;

        while (i > 0) {
            accumulatedValue = (float) ByteMath.addPowerTerm(i, 4.0, 1.0, accumulatedValue);
            i--;
        }

        if (ByteMath.relativeDeviation(Math.pow(3.14, 4) / 90.0, accumulatedValue, 100.0f, 100.0f) > 1.0)
            return 0;

        return (byte) ((int) (accumulatedValue));
    }

    /**
     * Same accumulation and deviation test; returns (s+2)(s+1)+1 narrowed to a byte, without the
     * final subtraction mapFloatToInt applies.
     */
    public static byte computeScaled(int target) {
        float accumulatedValue = 0.0f;
        float i = target;

        while (i > 0) {
            accumulatedValue = (float) ByteMath.addPowerTerm(i, 4.0, 1.0, accumulatedValue);
            i--;
        }

        if (ByteMath.relativeDeviation(Math.pow(3.14, 4) / 90.0, accumulatedValue, 100.0f, 100.0f) > 1.0)
            return 0;

        return (byte) ((int) ((accumulatedValue + 2f) * (accumulatedValue + 1f) + 1f));
    }

    /**
     * True when the accumulated sum lies strictly within relative deviation 1 of 3.14^4/90,
     * whereas the byte helpers reject only values above 1; both switch branches are identical.
     */
    public final boolean isBelowThreshold(float target) {
        switch (mode) {
            case 0:
                float accumulatedValue = 0.0f;
                float i = target;

                while (!(i <= 0)) {
                    accumulatedValue = (float) ByteMath.addPowerTerm(i, 4.0, 1.0, accumulatedValue);
                    i--;
                }

                return ByteMath.relativeDeviation(Math.pow(3.14F, 4.0) / 90.0, accumulatedValue, 100, 100) < 1;

            default: {
                float accumulatedValue_1 = 0.0f;
                float i_1 = target;

                while (!(i_1 <= 0)) {
                    accumulatedValue_1 = (float) ByteMath.addPowerTerm(i_1, 4.0, 1.0, accumulatedValue_1);
                    i_1--;
                }

                return ByteMath.relativeDeviation(Math.pow(3.14F, 4.0) / 90.0, accumulatedValue_1, 100, 100) < 1;
            }
        }
    }

    /**
     * Returns null for null or empty input; otherwise needs at least 33 bytes because byte 32
     * picks the permutation, zero or negative as a signed byte choosing reverseByStep2 and
     * positive choosing reverseByStep4. Both return one byte fewer, so a 33-byte record yields 32
     * bytes without the selector.
     */
    public final byte[] decodeBytes(byte[] array) {
        switch (mode) {
            case 0:
                if (array == null || array.length == 0) {
                    return null;
                }

                if (array[32] <= 0) {
                    array = reverseByStep2(array);
                } else {
                    array = reverseByStep4(array);
                }

                return array;

            default:
                if (array == null || array.length == 0) {
                    return null;
                }

                if (array[32] <= 0) {
                    array = reverseByStep2(array);
                } else {
                    array = reverseByStep4(array);
                }

                return array;
        }
    }

    /**
     * For 33 bytes, ind visits 31,30,29,28, jumps by 5 to 23,22,21,20 and so on down to 4, one
     * index in each of 16 passes; swapping ind with ind−4 makes the two 4-byte halves of every
     * 8-byte block trade places, and the last input byte is not copied.
     */
    public final byte[] reverseByStep4(byte[] array) {
        switch (mode) {
            case 0:
                byte[] result = new byte[array.length - 1];
                int ind = array.length - 2;
                for (int i = array.length - 2; i >= array.length / 2; i--) {
                    result[ind] = array[ind - 4];
                    result[ind - 4] = array[ind];
                    if (ind % 4 == 0) ind = ind - 5;
                    else ind = ind - 1;
                }
                array = result;
                break;
            default:
                byte[] result1 = new byte[array.length - 1];
                int ind1 = array.length - 2;
                for (int i = array.length - 2; i >= array.length / 2; i--) {
                    result1[ind1] = array[ind1 - 4];
                    result1[ind1 - 4] = array[ind1];
                    if (ind1 % 4 == 0) ind1 = ind1 - 5;
                    else ind1 = ind1 - 1;
                }
                array = result1;
                break;
        }
        return array;
    }

    /**
     * For 33 bytes, ind visits 31,30,27,26 down to 3,2, dropping by 3 after each even index;
     * swapping ind with ind−2 exchanges the first and third and the second and fourth bytes of
     * every 4-byte block, and the last input byte is dropped.
     */
    public final byte[] reverseByStep2(byte[] array) {

        switch (mode) {
            case 0:

                byte[] result = new byte[array.length - 1];
                int ind = array.length - 2;
                for (int i = array.length - 2; i >= array.length / 2; i--) {
                    result[ind] = array[ind - 2];
                    result[ind - 2] = array[ind];
                    if (ind % 2 == 0) ind = ind - 3;
                    else ind = ind - 1;
                }
                array = result;
                break;

            default:
                byte[] result1 = new byte[array.length - 1];
                int ind1 = array.length - 2;
                for (int i = array.length - 2; i >= array.length / 2; i--) {
                    result1[ind1] = array[ind1 - 2];
                    result1[ind1 - 2] = array[ind1];
                    if (ind1 % 2 == 0) ind1 = ind1 - 3;
                    else ind1 = ind1 - 1;
                }
                array = result1;
                break;
        }
        return array;

    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                int base = Math.abs(randomByte());
                String staticValue = PrefKeyNames.prefsKey();
                int dynamicResult = Math.abs(Math.abs(randomByte()) * base);
                String dynamicValue = PrefKeyNames.prefsName();
                // With base 6 from randomByte, dynamicResult is 36, so i starts at 38 and
                // accumulatedResult at 74.
                int i = dynamicResult + 1 + 1;
                int accumulatedResult = i + dynamicResult;

                // Runs while i > base and ends early when the try below throws; on the first pass
                // i = 38 is below 100, so accumulatedResult becomes 75 and i drops to 37.
                while (!(i <= base)) {
                    if (i < 100) {
                        accumulatedResult++;
                    } else if (i > Math.pow(5, 2)) {
                        if (i % 2 == 1) {
                            ivBuffer[i % ivBuffer.length] = (byte) (i / 2);
                        }
                    } else {
                        if ((i % 2) == ByteMath.mixInts(base * base, base + 1, base + 1, 4)) {
                            accumulatedResult = (int) (ByteMath.addPowerTerm((i * 2 + 1), 2.0, 1.0, accumulatedResult));
                        } else {
                            accumulatedResult = (int) ((-1.0 / Math.pow(i * 2 + 1, 2.0)));
                        }
                    }

                    i--;
                    // Writes base/2 = 3 at index 6; ivBuffer is replaced by stored data right
                    // after the loop, so these writes never reach the cipher.
                    ivBuffer[base % ivBuffer.length] = (byte) (base / 2);

                    try {
                        if ((i / scrambleByte(accumulatedResult)) == 0)
                            tempBuffer[i % tempBuffer.length - 1] = (byte) (i);
                        // Integer division by the difference of two accumulateFloat results; any
                        // exception here leaves the loop through the break.
                        tempBuffer[i % tempBuffer.length - 1] = (byte) (computeScaled(accumulatedResult) / (accumulateFloat(i) - accumulateFloat(base)));
                    } catch (Exception e) {
                        break;
                    }
                }

                // зашифрованный ключ хранится в SharedPreferences
                ivBuffer = Util.hexToBytes(context.getSharedPreferences(dynamicValue, android.content.Context.MODE_PRIVATE).getString(staticValue, Util.bytesToHex(keyBuffer)));
                // The preference holds hex text and falls back to the hex of keyBuffer when
                // missing; after parsing it must give at least 33 bytes for decodeBytes.
                ivBuffer = decodeBytes(ivBuffer);
                // ByteDecoder.decode's string result is parsed as hex again, and the first 16
                // bytes are kept as the single AES block.
                ivBuffer = Util.hexToBytes(ByteDecoder.decode(ivBuffer));
                ivBuffer = Util.copyRange(0, 16, ivBuffer);
                // decrypted now names the same array as tempBuffer, so writes through either name
                // change both until applyCipher's result replaces decrypted.
                decrypted = tempBuffer;

                try {
                    // Any exception in this block, such as a negative or out-of-range index,
                    // integer division by zero or NameNotFoundException, leads to the catch, which
                    // is where keyBuffer receives the derived key.
                    int j = (int) decrypted[accumulatedResult % 4];
                    if (j < 27 / ByteMath.mixInts(accumulatedResult * accumulatedResult, accumulatedResult + 1, accumulatedResult + 1, 4)) {
                        if (i < accumulatedResult) accumulatedResult = accumulatedResult + 1;
                        else if (i > Math.pow(5, 2)) {
                            if (i % 2 == 1) {
                                i++;
                            } else {
                                decrypted[accumulatedResult % 4] = randomByte();
                            }
                        }
                    }

                    tempBuffer = decrypted;
                    if (accumulatedResult < (i * accumulatedResult) / tempBuffer[accumulatedResult % 5]) {
                        int l = 0;
                        while (i > 0) {
                            l = (int) ((double) l + 1.0 / Math.pow(i, 4));
                            i--;
                            decrypted[accumulatedResult % 4] = randomByte();
                            accumulatedResult++;
                        }
                        double kResult = ByteMath.relativeDeviation(Math.pow(3.14F, 4.0) / 90, l, 100, 100);
                        if (kResult < 1) accumulatedResult = (int) ((-1.0 / Math.pow(i * 2 + 1, 2.0)));
                    }

                    // Uses the cached install time first; only when ErrorReporter returns 0 is
                    // firstInstallTime read from PackageManager and saved back, so later lookups
                    // hit the cache.
                    if ((installTime = ErrorReporter.getInstallTime(context)) == 0) {
                        installTime = context.getPackageManager().
                                getPackageInfo(context.getApplicationContext().getPackageName(), 0).firstInstallTime;
                        ErrorReporter.saveInstallTime(context, installTime);
                    }

                    int k = (i % 3) * accumulatedResult + 1;

                    // A zero element of tempBuffer makes this integer division throw
                    // ArithmeticException, sending control to the catch below.
                    if (k / tempBuffer[accumulatedResult % 4] == 27) {
                        decrypted[accumulatedResult % 4] = randomByte();
                        accumulatedResult++;
                    }

                    int m = accumulatedResult * i;
                    float f = m / accumulatedResult;
                    if (isBelowThreshold(f)) {
                        int range = tempBuffer[accumulatedResult % 4];
                        if (accumulatedResult < m / (range / ByteMath.mixInts(accumulatedResult * accumulatedResult, accumulatedResult + 1, accumulatedResult + 1, 4))) {
                            decrypted[accumulatedResult % 4] = (byte) (accumulatedResult + 1 - i);
                        }
                    }
                } catch (Exception e) {
                    // ключ из идентификатора приложения и времени установки
                    if (installTime == 0) {
                        // Looks up the install time only if it was not loaded before the
                        // exception; a failed lookup is printed and installTime stays 0.
                        try {
                            if ((installTime = ErrorReporter.getInstallTime(context)) == 0) {
                                installTime = context.getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0).firstInstallTime;
                                ErrorReporter.saveInstallTime(context, installTime);
                            }
                        } catch (PackageManager.NameNotFoundException e2) {
                            e2.printStackTrace();
                        }
                    }
                    // Key material is the application id bytes followed by the install time bytes;
                    // the step below keeps its first 16 bytes.
                    keyBuffer = Util.concat(AppIdentity.getIdBytes(context), Util.longToBytes(installTime));
                }

                // AES accepts 16, 24 or 32 byte keys; cutting to 16 gives AES-128 and needs at
                // least 16 bytes of material.
                keyBuffer = Util.copyRange(0, 16, keyBuffer);

                byte[] input = ivBuffer;
                SecretKeySpec secretKeySpec = new SecretKeySpec(keyBuffer, "AES");
                Cipher cipher;
                try {
                    // ECB with NoPadding decrypts each 16-byte block independently and strips
                    // nothing, so the single 16-byte input fits exactly. An InvalidKeyException is
                    // only printed, leaving the cipher uninitialised, and a failed getInstance
                    // passes null on to applyCipher.
                    cipher = Cipher.getInstance("AES/ECB/NoPadding");
                    try {cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);} catch (InvalidKeyException e) {
                        e.printStackTrace();
                    }
                } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                    cipher = null;
                    e.printStackTrace();
                }
                this.decrypted = AesHelper.applyCipher(cipher, input);
                // Key, scratch and ciphertext arrays are wiped after applyCipher returns;
                // decrypted is left intact.
                Util.wipe(keyBuffer);
                Util.wipe(tempBuffer);
                Util.wipe(ivBuffer);
                // Signals the owner only after decrypted holds the result.
                owner.workersLatch.countDown();
                break;
            }
            default: {
                int mm = 0;
                // Same starting counters as mode 0 (base 6, i 38, accumulatedResult 74), but the
                // arithmetic runs once instead of in a loop.
                int base = Math.abs(randomByte());
                String staticValue = PrefKeyNames.keyFileName();
                int dynamicResult = Math.abs(Math.abs(randomByte()) * base);
                int i = dynamicResult + 1 + 1;
                int accumulatedResult = i + dynamicResult;

                if ((i % 2) == ByteMath.mixInts(base * base, base + 1, base + 1, 4)) {
                    accumulatedResult = (int) (ByteMath.addPowerTerm(i * 2 + 1, 2.0, 1.0, accumulatedResult));
                } else {
                    accumulatedResult = (int) ((-1.0 / Math.pow(i * 2 + 1, 2.0)));
                }

                // With i = 38 below 100, accumulatedResult is incremented.
                if (i < 100) {
                    accumulatedResult++;
                } else if (i > Math.pow(5, 2)) {
                    if (i % 2 == 1) {
                        ivBuffer[i % ivBuffer.length] = (byte) (i / 2);
                    }
                }

                i--;
                ivBuffer[base % ivBuffer.length] = (byte) (base / 2);

                try {
                    if (i / scrambleByte(accumulatedResult) == 0) {
                        tempBuffer[i % tempBuffer.length - 1] = (byte) i;
                    }
                    tempBuffer[i % tempBuffer.length - 1] = (byte) (computeScaled(accumulatedResult) / (accumulateFloat(i) - accumulateFloat(base)));
                } catch (Exception e) {
                    // count is 8, so keyBuffer[2] through keyBuffer[9] receive computeByte(i,
                    // accumulatedResult), in range for the 16-byte array; the catch further down
                    // can still replace keyBuffer.
                    int count = keyBuffer.length / 2;
                    while (mm < count) {
                        keyBuffer[mm + 2] = computeByte(i, accumulatedResult);
                        mm++;
                    }
                }

                // зашифрованный ключ хранится в файле приложения
                FileInputStream is = null;
                try {
                    is = new FileInputStream(context.getFilesDir().getPath() + "/" + staticValue);
                    // Fixed 33-byte record: 32 data bytes plus the selector at index 32 for
                    // decodeBytes. The count read returns is not checked, so positions it leaves
                    // unfilled stay 0.
                    ivBuffer = new byte[33];
                    is.read(ivBuffer, 0, 33);
                    ivBuffer = decodeBytes(ivBuffer);
                    ivBuffer = Util.hexToBytes(ByteDecoder.decode(ivBuffer));
                    ivBuffer = Util.copyRange(0, 16, ivBuffer);
                } catch (IOException e) {
                    // A missing or unreadable file makes ivBuffer share keyBuffer's array, so the
                    // cipher input then follows keyBuffer's contents.
                    ivBuffer = keyBuffer;
                } finally {
                    // Closing in finally releases the stream whether reading succeeded or not; a
                    // failure while closing is ignored.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ignored) {
                        }
                    }
                }

                decrypted = tempBuffer;
                try {
                    int j = (int) decrypted[i % 4];

                    if (j < 27 / ByteMath.mixInts(accumulatedResult * accumulatedResult, accumulatedResult + 1, accumulatedResult + 1, 4)) {
                        if (i < accumulatedResult) {
                            accumulatedResult = accumulatedResult + 1;
                        } else if (i > Math.pow(5, 2)) {
                            if (i % 2 == 1) {
                                i++;
                            } else {
                                decrypted[accumulatedResult % 4] = randomByte();
                            }
                        }
                    }

                    if ((installTime = ErrorReporter.getInstallTime(context)) == 0) {
                        installTime = context.getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0).firstInstallTime;
                        ErrorReporter.saveInstallTime(context, installTime);
                    }
                    tempBuffer = decrypted;
                    j = accumulatedResult * i;
                    // j / accumulatedResult is integer division before widening to float, and an
                    // accumulatedResult of 0 throws here and goes to the catch.
                    if (isBelowThreshold(j / accumulatedResult)) {
                        int cValue = ((int) tempBuffer[accumulatedResult % 4]);
                        int denominator = accumulatedResult * accumulatedResult;
                        int result = cValue / ByteMath.mixInts(denominator, accumulatedResult + 1, accumulatedResult + 1, 4);
                        int mvalue = j / result;
                        if (accumulatedResult < mvalue) {
                            int bytevalue = (accumulatedResult + 1 - i);
                            decrypted[accumulatedResult % 4] = (byte) bytevalue;
                            accumulatedResult = accumulatedResult + 1;
                        }
                    }

                    if (accumulatedResult < (i * accumulatedResult) / tempBuffer[accumulatedResult % 5]) {
                        int lVar = 0;
                        while (i > 0) {
                            lVar = (int) (1.0 / Math.pow(i, 4) + lVar);
                            // i falls as i/2 − 1, e.g. 38, 18, 8, 3, 0, so this loop makes far
                            // fewer passes than mode 0's decrement.
                            i = (i / 2) - 1;
                            decrypted[accumulatedResult % 4] = randomByte();
                            accumulatedResult++;
                        }
                        double res = ByteMath.relativeDeviation(Math.pow(3.14F, 4.0) / 90, lVar, 100, 100);
                        if (res < 1) {
                            double inRatio = -1.0 / Math.pow(i * 2 + 1, 2.0);
                            accumulatedResult = (int) (inRatio);
                        }
                    }

                    // Same zero-divisor rule as in mode 0: a zero element makes the division throw
                    // and sends control to the catch.
                    if (((i % 3) * accumulatedResult + 1) / tempBuffer[accumulatedResult % 4] == 27) {
                        decrypted[accumulatedResult % 4] = randomByte();
                    }
                } catch (Exception e) {
                    // ключ из идентификатора приложения и времени установки
                    if (installTime == 0) {
                        try {
                            if ((installTime = ErrorReporter.getInstallTime(context)) == 0) {
                                installTime = context.getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0).firstInstallTime;
                                ErrorReporter.saveInstallTime(context, installTime);
                            }
                        } catch (PackageManager.NameNotFoundException e2) {
                            e2.printStackTrace();
                        }
                    }
                    keyBuffer = Util.concat(AppIdentity.getIdBytes(context), Util.longToBytes(installTime));
                }

                keyBuffer = Util.copyRange(0, 16, keyBuffer);
                byte[] secretKey = ivBuffer;
                SecretKeySpec spec = new SecretKeySpec(keyBuffer, "AES");
                Cipher cipher;

                try {
                    cipher = Cipher.getInstance("AES/ECB/NoPadding");
                    try {
                        cipher.init(Cipher.DECRYPT_MODE, spec);
                    } catch (InvalidKeyException e) {
                        e.printStackTrace();
                    }
                } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                    cipher = null;
                    e.printStackTrace();
                }
                // Decrypts the stored block with the derived key, as in mode 0.
                this.decrypted = AesHelper.applyCipher(cipher, secretKey);
                Util.wipe(keyBuffer);
                Util.wipe(tempBuffer);
                Util.wipe(ivBuffer);
                // запуск следующего загрузчика
                KeyLoadWorker worker = new KeyLoadWorker(1);
                owner.secondaryTable = worker;
                worker.context = owner.context;
                worker.owner = owner;
                new Thread(owner.secondaryTable).start();
                owner.workersLatch.countDown();
                break;
            }
        }
    }
}
