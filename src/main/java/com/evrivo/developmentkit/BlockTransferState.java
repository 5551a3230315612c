/*
 * Holds the state of one block-wise transfer. Input bytes are queued with loadInput and read back
 * 16 at a time by currentBlock, which uses the 1-based sequence number. outQueue collects output
 * that outputBytes returns as a byte array. reset gives fresh queues and buffers and restores the
 * counters, and both constructors call it. computeCheckByte mixes offset, phase and sequence into
 * one byte and also sets sentLength.
 */
package com.evrivo.developmentkit;

import java.util.ArrayList;
import java.util.List;

public final class BlockTransferState {
    public List pending = new ArrayList();
    public byte[] cipherBlock;
    public byte[] trailer;
    public byte offset;
    public byte phase;
    public byte sequence;
    public int sentLength;
    public boolean finished = false;
    public byte previousByte;
    public int blockCount;
    public int retries = 0;
    public int timeoutMs;
    public int retryDelayMs;

    public byte command;
    public byte flags;
    public byte[] header;
    public ArrayList outQueue;
    public ArrayList inQueue;
    public byte[] lastBlock;
    public boolean active;
    public BleDevice device;
    public String label;

    public BlockTransferState() {
        reset((byte) 0);
    }

    /**
     * Starts with command 1, then overrides the 3000/1000 timing defaults that reset wrote with
     * 5000 and 2000.
     */
    public BlockTransferState(int variant) {
        reset((byte) 1);
        timeoutMs = 5000;
        retryDelayMs = 2000;
    }

    /**
     * Trace with offset 0, phase 1 and sequence 1: accumulated is 2 and combined is 2. If
     * blockCount is 3, then 3 - 1 >= 1, so sentLength becomes 3 and the result goes through
     * Util.rotateLeft with 7. On the last block, sentLength is combined and the byte is returned
     * unrotated. combined is a byte, so sums above 127 wrap negative before sentLength is set.
     */
    public final byte computeCheckByte() {
        int accumulated = (2 + offset) + ((phase - 1) * 2);
        byte combined = (byte) (accumulated + ((sequence - 1) * 2));
        if (blockCount - sequence >= 1) {
            sentLength = combined + 1;
            combined = Util.rotateLeft(combined, 7);
        } else {
            sentLength = combined;
        }
        return combined;
    }

    public final void reset(byte command) {
        outQueue = new ArrayList();
        inQueue = new ArrayList();
        cipherBlock = new byte[16];
        trailer = new byte[16];
        offset = (byte) 0;
        phase = (byte) 1;
        sequence = (byte) 1;
        sentLength = 0;
        finished = false;
        previousByte = (byte) -1;
        lastBlock = null;
        flags = (byte) 0;
        active = false;
        this.command = command;
        timeoutMs = 3000;
        retryDelayMs = 1000;
    }

    public final void loadInput(byte[] secret) {
        if (secret != null && secret.length != 0) {
            for (byte b : secret) {
                inQueue.add(Byte.valueOf(b));
            }
            // Integer division means trailing bytes past a multiple of 16 form no block: 40 bytes
            // give blockCount 2. Bytes are appended, so a second call also counts the earlier
            // input. Null or empty input changes nothing.
            blockCount = inQueue.size() / 16;
            sequence = (byte) 1;
        }
    }

    public final byte[] outputBytes() {
        Object[] raw = outQueue.toArray();
        byte[] result = new byte[raw.length];

        for(int i = 0; i < raw.length; ++i) {
            result[i] = ((Byte) raw[i]).byteValue();
        }

        return result;
    }


    public final byte[] inputBytes() {
        Object[] objects = inQueue.toArray();
        byte[] result = new byte[objects.length];
        for (int i = 0; i < objects.length; i++) {
            result[i] = ((Byte) objects[i]).byteValue();
        }
        return result;
    }

    // Returns the 16-byte input block selected by the current sequence number
    public final byte[] currentBlock() {
        byte[] b = new byte[16];
        int i = 0;
        // Sequence 2 reads indices 16 through 31. The queue must hold at least sequence * 16
        // bytes, or get throws IndexOutOfBoundsException.
        for (int current = (sequence - 1) * 16; current < (sequence - 1) * 16 + 16; current++) {
            b[i] = (byte) inQueue.get(current);
            i++;
        }
        return b;
    }
}
