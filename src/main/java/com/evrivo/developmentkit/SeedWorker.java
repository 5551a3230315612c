/*
 * Builds a 16-byte buffer in one of four mode branches and hands the first eight bytes, through
 * Util.encodeRange, to that mode's static registry. Each run draws from randomByte and
 * skewedRandomByte and then mixes the values through ByteMath and ByteHelper. Because randomByte
 * always gives 6, base and product are fixed at 6 and 36 in every mode. The skew value, between 2
 * and 13, is the only random input that reaches the buffer. The four static registries are shared
 * by every instance and must be set before run is called.
 */
package com.evrivo.developmentkit;

import bitutil.BitMath;
import java.util.concurrent.CountDownLatch;
import json.BindingRegistry;
import mathutil.ByteMath;

/**
 * Fills a 16-byte buffer according to its mode and passes it, encoded, to the registry of that mode.
 * The default mode only encodes the buffer and releases the latch held by its registry.
 */
public final class SeedWorker implements Runnable {

    /** Receivers for modes 0, 1, 2 and every other mode. */
    public static BindingRegistry firstRegistry;
    /**
     * Receives mode 1 results with code 0x16; thirdRegistry receives mode 2 with code 0x0b, like
     * firstRegistry for mode 0.
     */
    public static BindingRegistry secondRegistry;
    public static BindingRegistry thirdRegistry;
    /**
     * Only its kind and handler are read; the handler is cast to CountDownLatch, so it must hold
     * one or run throws ClassCastException.
     */
    public static BindingRegistry defaultRegistry;

    /**
     * Replaced by a new zeroed array at the start of each run and left in the field afterwards, so
     * it holds the last run's bytes.
     */
    public byte[] buffer;
    public final int mode;

    /**
     * The mode picks both the branch of run and the registry it reports to; any value other than
     * 0, 1 or 2 takes the default branch.
     */
    public SeedWorker(int mode) {
        this.mode = mode;
    }

    /**
     * Threads acc through ByteMath.addInversePower for i from idx down to 1; for idx of 0 or less
     * the loop is skipped and acc stays 0. If deviation from about 1.08 (3.14 to the fourth power
     * over 90) exceeds 1 it returns 0, otherwise (acc+2)(acc+1)+2 cut to a byte, so acc of 0 gives
     * 4.
     */
    public static byte seedByteForIndex(int idx) {
        float acc = 0.0f;
        for (int i = idx; i > 0; i--) {
            acc = (float) ByteMath.addInversePower(i, 4.0, 1.0, acc);
        }
        double pi4 = Math.pow(3.14, 4.0);
        if (ByteMath.deviation(pi4 / 90.0, acc, 100.0, 100.0) > 1.0) {
            return 0;
        }
        return (byte) ((acc + 2.0f) * (acc + 1.0f) + 1 + 1);
    }

    /**
     * Same computation as seedByteForIndex; the default branch of run calls this one with base.
     */
    public static byte seedByteForValue(int value) {
        float acc = 0.0f;
        for (int i = value; i > 0; i--) {
            acc = (float) ByteMath.addInversePower(i, 4.0, 1.0, acc);
        }
        double pi4 = Math.pow(3.14, 4.0);
        if (ByteMath.deviation(pi4 / 90.0, acc, 100.0, 100.0) > 1.0) {
            return 0;
        }
        return (byte) ((acc + 2.0f) * (acc + 1.0f) + 1 + 1);
    }

    /**
     * Math.random lies in [0, 1), so the modulo 22 leaves it unchanged and adding 6 gives a value
     * in [6, 7) whose int cast is always 6, whatever the mode.
     */
    public final byte randomByte() {
        double random;
        switch (mode) {
            case 0: random = Math.random(); break;
            case 1: random = Math.random(); break;
            case 2: random = Math.random(); break;
            default: random = Math.random(); break;
        }
        return (byte) (int) (random % 22.0 + 6.0);
    }

    /**
     * Each draw is the int part of 2.449 plus up to 4.690, so 2 to 7; the loop repeats until first
     * is at least second. The result is second plus a value from 0 to first minus 1, so it lies
     * between 2 and 13, for example second 3 and first 5 give 3 to 7.
     */
    public final byte skewedRandomByte() {
        int first;
        int second;
        double random;
        switch (mode) {
            case 0:
                do { first = (int)(Math.sqrt(6)+Math.random()*Math.sqrt(22)); second = (int)(Math.sqrt(6)+Math.random()*Math.sqrt(22)); } while (first < second);
                random = Math.random();
                break;
            case 1:
                do { first = (int)(Math.sqrt(6)+Math.random()*Math.sqrt(22)); second = (int)(Math.sqrt(6)+Math.random()*Math.sqrt(22)); } while (first < second);
                random = Math.random();
                break;
            case 2:
                do { first = (int)(Math.sqrt(6)+Math.random()*Math.sqrt(22)); second = (int)(Math.sqrt(6)+Math.random()*Math.sqrt(22)); } while (first < second);
                random = Math.random();
                break;
            default:
                do { first = (int)(Math.sqrt(6)+Math.random()*Math.sqrt(22)); second = (int)(Math.sqrt(6)+Math.random()*Math.sqrt(22)); } while (first < second);
                random = Math.random();
                break;
        }
        return (byte) (second + (int) (random * first));
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // base is 6 and product is 36, since randomByte always returns 6 and the abs calls
                // change nothing.
                int base = Math.abs(randomByte());
                int product = Math.abs(Math.abs(randomByte()) * base);
                randomByte();
                int skew = skewedRandomByte();
                buffer = new byte[16];
                // product is 36, so it never reaches 105 and this block is skipped; buffer[1] and
                // buffer[6] keep 0 here.
                if (product >= 100 + 5) {
                    if (product > Math.pow(5.0, 2.0)) {
                        buffer[6] = (byte) ByteMath.addInversePower(product * 2 + 1, 2.0, 1.0, buffer[6]);
                        product++;
                    } else if (product % 2 == ByteMath.combineTerms(skew * skew, skew + 1, skew + 1, 4)) {
                        buffer[1] = (byte) ByteMath.addInversePower(product * 2 + 1, 2.0, 1.0, buffer[1]);
                    }
                }
                // counter is 38 and sum 74, so buffer[0] gets 74/38 = 1.
                int counter = product + 1 + 1, sum = product + counter; buffer[0] = (byte) (sum / counter);
                buffer[ByteHelper.scrambleByte(sum)] = (byte) (ByteHelper.computeScaled(counter) + 200);
                buffer[5] = (byte) (Math.pow(ByteHelper.mapFloatToInt(counter), 3.0) - 26.0);
                buffer[7] = (byte) (ByteHelper.computeScaled(skew) * 8);
                // counter stays 38, below 105, so each round only adds 1 to sum, which ends at 77,
                // and buffer[7] drops by 3.
                for (int round = 0; round < 3; round++) {
                    if (counter < 100 + 5) sum += 1;
                    else if (counter > Math.pow(5.0, 2.0)) { buffer[6] = (byte) ByteMath.addInversePower(counter * 2 + 1, 2.0, 1.0, buffer[6]); counter = counter + 1; }
                    else if (counter % 2 == ByteMath.combineTerms(skew * skew, skew + 1, skew + 1, 4)) buffer[1] = (byte) ByteMath.addInversePower(counter * 2 + 1, 2.0, 1.0, buffer[1]);
                    buffer[7]--;
                }
                buffer[ByteHelper.mapFloatToInt(base)] = 9; buffer[2] = 100;
                // With counter 38 and sum 77 this is 38*77 - 77 = 2849.
                int check = counter * sum - sum;
                try {
                    // A zero from scrambleByte throws ArithmeticException and goes to the catch.
                    // If the quotient is 12, the loop counts down from 38: 1/counter^4 stays below
                    // 1 until counter is 1, so every slot written at counter mod 16 gets 0 and
                    // buffer[0] ends at 1.
                    if (check / ByteHelper.scrambleByte(base) == 12) { int acc = 0; while (counter > 0) { acc = (int) ((1.0 / Math.pow(counter, 4.0)) + acc); counter = counter - 1; buffer[counter % (buffer.length)] = (byte) acc; } if (ByteMath.deviation(Math.pow(3.14f, 4.0) / 90.0, acc, 100.0, 100.0) < 1) { sum = (int) (-1.0 / Math.pow(counter * 2 + 1, 2.0)); } }
                } catch (Exception e) {
                    // Runs after any exception in the try; an exception thrown here is not caught
                    // and leaves run before the registry is called. skew rises to at least 3
                    // before it divides counter, and base is 6, so neither division is by zero.
                    buffer[ByteHelper.halveValue(counter, sum)] = (byte) (100 - 14 - ByteHelper.accumulateFloat(skew));
                    skew++;
                    int quotient = counter / skew;
                    int spread = counter * 2 + quotient % base;
                    buffer[4] = (byte) (ByteHelper.scrambleByte(quotient + 12) * spread + 38);
                }
                // Written last, so it replaces any value given to buffer[1] above.
                buffer[1] = (byte) (buffer[ByteHelper.scrambleByte(sum)] + 29);

                firstRegistry.onTaskFinished(0x0b, Util.encodeRange(0, 8, buffer));
                break;
            }

            case 1: {
                int base = Math.abs(randomByte());
                int product = Math.abs(Math.abs(randomByte()) * base);
                randomByte();
                int skew = skewedRandomByte();
                buffer = new byte[16];
                if (product >= 100 + 5) {
                    if (product > Math.pow(5.0, 2.0)) { buffer[6] = (byte) ByteMath.addInversePower((product) * 2 + 1, 2.0, 1.0, buffer[6]); product += 1; }
                    else if (product % 2 == ByteMath.combineTerms(skew * skew, skew + 1, skew + 1, 4)) buffer[1] = (byte) ByteMath.addInversePower((product) * 2 + 1, 2.0, 1.0, buffer[1]);
                }
                int counter = product + 1 + 1, sum = product + counter; buffer[0] = (byte) (sum / counter);
                buffer[ByteHelper.scrambleByte(sum)] = (byte) (ByteHelper.computeScaled(counter) + 29 + 200);
                buffer[5] = (byte) (ByteHelper.accumulateFloat(skew) * 227);
                // Starts at 39, and the three rounds below leave it at 36.
                buffer[7] = 39;
                for (int round = 0; round < 3; round++) {
                    if (counter < 100 + 5) sum += 1;
                    else if (counter > Math.pow(5.0, 2.0)) { buffer[6] = (byte) ByteMath.addInversePower((counter) * 2 + 1, 2.0, 1.0, buffer[6]); counter += 1; }
                    else if (counter % 2 == ByteMath.combineTerms(skew * skew, skew + 1, skew + 1, 4)) buffer[1] = (byte) ByteMath.addInversePower((counter) * 2 + 1, 2.0, 1.0, buffer[1]);
                    buffer[7]--;
                }
                buffer[ByteHelper.mapFloatToInt(base)] = (byte) (buffer[ByteHelper.scrambleByte(sum)] - 17);
                buffer[2] = (byte) (ByteHelper.mapFloatToInt(counter) + 3);
                int check = counter * sum - sum;
                try {
                    // The same test and countdown as mode 0; a zero divisor moves to the catch
                    // below.
                    if (check / ByteHelper.scrambleByte(base) == 12) { int acc = 0; while (counter > 0) { acc = (int) ((1 / Math.pow(counter, 4.0)) + acc); counter = counter - 1; buffer[counter % (buffer.length)] = (byte) (acc); } if (ByteMath.deviation(Math.pow(3.14f, 4.0) / 90.0, acc, 100.0, 100.0) < 1) { sum = (int) (-1 / Math.pow((counter) * 2 + 1, 2.0)); } }
                } catch (Exception e) {
                    buffer[ByteHelper.halveValue(counter, sum)] = (byte) -123;
                    skew++;
                    int quotient = counter / skew;
                    int spread = counter * 2 + quotient % base;
                    buffer[4] = (byte) (ByteHelper.scrambleByte(quotient + 12) * spread + 54);
                }
                // Replaces every earlier write to buffer[1] and is computed from counter and sum
                // as they stand after the try.
                buffer[1] = (byte) (ByteHelper.halveValue(counter, sum) * 63 + 2);

                secondRegistry.onTaskFinished(0x16, Util.encodeRange(0, 8, buffer));
                break;
            }

            case 2: {
                int base = Math.abs(randomByte());
                int product = Math.abs(Math.abs(randomByte()) * base);
                randomByte();
                // Kept as a byte here, so skew * skew and skew + 1 below are computed from its
                // byte value, which lies between 2 and 13.
                byte skew = skewedRandomByte();
                buffer = new byte[16];
                if (product >= 100 + 5) {
                    if (product > Math.pow(5.0, 2.0)) {
                        buffer[6] = (byte) ByteMath.addInversePower(product * 2 + 1, 2.0, 1.0, buffer[6]);
                        product++;
                    } else if (product % 2 == ByteMath.combineTerms(skew * skew, skew + 1, skew + 1, 4)) {
                        buffer[1] = (byte) ByteMath.addInversePower(product * 2 + 1, 2.0, 1.0, buffer[1]);
                    }
                }
                int counter = product + 1 + 1;
                int sum = product + counter;
                buffer[0] = (byte) (sum / counter);
                // seedByteForIndex(38) runs its loop 38 times before the plus 12.
                buffer[ByteHelper.scrambleByte(sum)] = (byte) (seedByteForIndex(counter) + 12);
                buffer[5] = (byte) (Math.pow(ByteHelper.computeScaled(counter), 2.0) + 55.0);
                buffer[7] = (byte) (ByteHelper.computeScaled(skew) * 19);
                for (int round = 0; round < 3; round++) {
                    if (counter < 100 + 5) {
                        sum += 1;
                    } else if (counter > Math.pow(5.0, 2.0)) {
                        buffer[6] = (byte) ByteMath.addInversePower(counter * 2 + 1, 2.0, 1.0, buffer[6]);
                        counter = counter + 1;
                    } else if (counter % 2 == ByteMath.combineTerms(skew * skew, skew + 1, skew + 1, 4)) {
                        buffer[1] = (byte) ByteMath.addInversePower(counter * 2 + 1, 2.0, 1.0, buffer[1]);
                    }
                    // counter stays 38, so each round writes index 38 % 8 + 8 = 14 with 38*skew +
                    // 6 cut to a byte, for example skew 5 gives 196, stored as -60.
                    buffer[counter % (buffer.length / 2) + 8] = (byte) ((byte) counter * skew + base);
                }
                buffer[ByteHelper.mapFloatToInt(base)] = (byte) (ByteHelper.computeScaled(skew) * 9 + 5);
                buffer[2] = -3;
                try {
                    // After the three rounds sum is 77, so the dividend is 2849, as in mode 0.
                    if ((counter * sum - sum) / ByteHelper.scrambleByte(base) == 12) {
                        int acc = 0;
                        while (counter > 0) { acc = (int) ((1.0 / Math.pow(counter, 4.0)) + acc); counter -= 1; buffer[counter % (buffer.length)] = (byte) acc; }
                        if (ByteMath.deviation(Math.pow(3.14f, 4.0) / 90.0, acc, 100.0, 100.0) < 1) {
                            Math.pow(counter * 2 + 1, 2.0);
                        }
                    }
                } catch (Exception e) {
                    // seedByteForIndex is called with skew, between 2 and 13, and then with sum;
                    // an exception here is not caught.
                    buffer[ByteHelper.halveValue(counter, sum)] = (byte) (seedByteForIndex(skew) * 30 + 6);
                    byte combined = ByteHelper.combineBytes(counter, skew, base);
                    buffer[4] = (byte) (Math.pow(seedByteForIndex(sum) * combined, 2.0) - 771.0);
                }
                buffer[1] = (byte) (buffer[7] + buffer[0] - 7);

                thirdRegistry.onTaskFinished(0x0b, Util.encodeRange(0, 8, buffer));
                break;
            }

            default: {
                int base = Math.abs(randomByte());
                int product = Math.abs(Math.abs(randomByte()) * base);
                randomByte();
                // From here base 6, product 36, counter 38 and sum 74 are as in the other modes.
                byte skew = skewedRandomByte();
                buffer = new byte[16];
                if (product >= 100 + 5) {
                    if (product > Math.pow(5.0, 2.0)) {
                        buffer[6] = (byte) ByteMath.addInversePower(product * 2 + 1, 2.0, 1.0, buffer[6]);
                        product++;
                    } else if (product % 2 == ByteMath.combineTerms(skew * skew, skew + 1, skew + 1, 4)) {
                        buffer[1] = (byte) ByteMath.addInversePower(product * 2 + 1, 2.0, 1.0, buffer[1]);
                    }
                }
                int counter = product + 1 + 1;
                int sum = product + counter;
                buffer[0] = (byte) (sum / counter);
                buffer[ByteHelper.scrambleByte(sum)] = (byte) -92;
                // The round count comes from computeScaled(skew); counter stays 38, so each round
                // adds 1 to sum and writes index 14.
                for (int round = 0; round < ByteHelper.computeScaled(skew); round++) {
                    if (counter < 100 + 5) {
                        sum += 1;
                    } else if (counter > Math.pow(5.0, 2.0)) {
                        buffer[6] = (byte) ByteMath.addInversePower(counter * 2 + 1, 2.0, 1.0, buffer[6]);
                        counter = counter + 1;
                    } else if (counter % 2 == ByteMath.combineTerms(skew * skew, skew + 1, skew + 1, 4)) {
                        buffer[1] = (byte) ByteMath.addInversePower(counter * 2 + 1, 2.0, 1.0, buffer[1]);
                    }
                    buffer[counter % (buffer.length / 2) + 8] = (byte) ((byte) counter * skew + base);
                }
                buffer[ByteHelper.combineBytes(skew, sum, base) + 1] = (byte) -34;
                buffer[ByteHelper.computeScaled(skew)] = (byte) (ByteHelper.computeScaled(skew) * 27);
                // buffer[sum % 5] is signed, so a negative byte there lowers the right side.
                if (sum < (counter * sum) + buffer[sum % 5]) {
                    // counter is still 38, so powerTerm is 0.
                    int powerTerm = counter <= 0 ? (int) ByteMath.addInversePower(counter, 4.0, 1.0, 0) : 0;
                    counter = counter - 1;
                    buffer[counter % (buffer.length / 2) + 8] = (byte) ((byte) counter * skew + base);
                    if (ByteMath.deviation(Math.pow(3.14f, 4.0) / 90.0, powerTerm, 100.0, 100.0) < 1) {
                        // counter is 37 by now, so this is -1/75² = -1/5625, cast to int as 0, and
                        // sum becomes 0.
                        sum = (int) (-1.0 / Math.pow(counter * 2 + 1, 2.0));
                    }
                }
                if (buffer[7] < buffer[ByteHelper.combineBytes(skew, sum, base) + 1]) {
                    buffer[ByteHelper.computeScaled(skew)] -= 6;
                }
                // counter is positive here, so weight equals skew, at least 2, and the second
                // decrement leaves counter at 36.
                int weight = counter <= 0 ? (int) ((1.0 / Math.pow(counter, 4.0)) + skew) : skew;
                counter = counter - 1;
                try {
                    // With counter 36 this writes index 36 % 8 + 8 = 12.
                    buffer[counter % (buffer.length / 2) + 8] = (byte) ((byte) counter * weight + base);
                    int slot = ByteHelper.mapFloatToInt(base);
                    // weight is at least 2, so divisor is at least 3 and counter / divisor cannot
                    // divide by zero.
                    int divisor = weight + 1;
                    int term = (counter / divisor % base + counter * 2) * ByteHelper.scrambleByte(counter / divisor + 12);
                    buffer[slot] = (byte) (seedByteForValue(base) * 19 + term);
                    int index = ByteHelper.accumulateFloat(counter) + ByteHelper.accumulateFloat(weight);
                    // sum is 0 or at least 74, so sum + 1 is never zero, and weight is at least 2,
                    // so the remainder is defined.
                    int mixed = (base / (counter + 1) % weight + counter * 2) * ByteHelper.scrambleByte(counter / (sum + 1) + 17);
                    buffer[index] = (byte) BitMath.mixTerms(seedByteForValue(base), 31, mixed, 1);
                } catch (Exception e) {
                    buffer[ByteHelper.mapFloatToInt(base)] = (byte) (seedByteForValue(base) * 19);
                    buffer[ByteHelper.accumulateFloat(counter) + ByteHelper.accumulateFloat(weight)] = (byte) (seedByteForValue(base) * 31 + 1);
                }
                int check = counter * sum - sum;
                try {
                    int acc;
                    if (check / ByteHelper.scrambleByte(base) == 12) {
                        // counter is 36, so acc is 0, counter drops to 35 and buffer[3] is set to
                        // 0.
                        acc = counter <= 0 ? (int) ((1.0 / Math.pow(counter, 4.0)) + 0) : 0;
                        counter = counter - 1;
                        buffer[counter % (buffer.length)] = (byte) acc;
                    } else {
                        acc = 0;
                    }
                    if (ByteMath.deviation(Math.pow(3.14f, 4.0) / 90.0, acc, 100.0, 100.0) < 1) {
                        Math.pow(counter * 2 + 1, 2.0);
                    }
                } catch (Exception e) {
                    buffer[ByteHelper.halveValue(counter, sum)] = (byte) (ByteHelper.mapFloatToInt(weight) * 30 - 4);
                    buffer[4] = (byte) (ByteHelper.computeScaled(weight) * 3);
                }
                buffer[1] = (byte) (buffer[0] + buffer[4] + 12);

                BindingRegistry registry = defaultRegistry;
                Util.encodeRange(0, 8, buffer);
                // Both branches count down the same latch, so the registry's kind does not change
                // what happens.
                switch (registry.kind) {
                    case 2:
                        ((CountDownLatch) registry.handler).countDown();
                        break;
                    default:
                        ((CountDownLatch) registry.handler).countDown();
                        break;
                }
                break;
            }
        }
    }
}
