package com.evrivo.developmentkit;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.brivono.fs.trframework.BlePeripheral;
import com.brivono.fs.trframework.GattConnectionManager;

import gatt.GattStep;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The reader session with the chosen reader (device). BleScanManager arms it, GattConnectTask
 * calls connect(), and the exchange runs over a trframework GattConnectionManager link: connect
 * (DeviceEventNotifier 3), discover, notify on, then the exchange below; the result goes to
 * result, the link closes (DeviceEventNotifier 0 and 4) and the session takes a new access after
 * retryDelay. timeoutTask closes a session that is still busy after the armed timeout.
 *
 * <p>The reader's byte layout, the only place it is written (the stand-in reader uses these
 * statics): service 0x5301, characteristic 0x5302 (the phone writes, the reader notifies).
 * A frame is [command][check][16-byte block]: command is the sender's BlockTransferState.command
 * (1 the phone, 0 the reader), check its computeCheckByte() for the block, with phase = the
 * message's step (1 to 4) and sequence = the block's number: rotated while blocks follow, plain
 * on the last. A message is [code][length, 2 bytes big-endian][payload], zero-padded to whole
 * blocks:
 * <ol>
 * <li>HELLO 0x40, phone: the 16-byte challenge (AppIdentity.challenge), then the phone's
 * Diffie-Hellman public value as 256 unsigned big-endian bytes;</li>
 * <li>KEY 0x41, reader: its public value (256 bytes), then seal(challenge) (16 bytes);</li>
 * <li>CARDS 0x42, phone: seal([count][for each card: length, its data bytes]);</li>
 * <li>RESULT 0x43, reader: seal([status, 15 zero bytes]), status 0 opened, 1 refused.</li>
 * </ol>
 * K is the first 16 bytes of SHA-256 of the shared secret; seal is AES/CBC/NoPadding under K
 * with the challenge as IV, over data zero-padded to whole blocks.
 */
public final class BleController {
    public static final UUID SERVICE_UUID = UUID.fromString("00005301-0000-1000-8000-00805f9b34fb");
    public static final UUID DATA_UUID = UUID.fromString("00005302-0000-1000-8000-00805f9b34fb");
    public static final int HELLO = 0x40;
    public static final int KEY = 0x41;
    public static final int CARDS = 0x42;
    public static final int RESULT = 0x43;
    public static final int RESULT_OPENED = 0;
    public static final int RESULT_REFUSED = 1;
    public static final int RESULT_FAILED = 2;

    public static BleController instance;
    public static volatile boolean dispatching;
    public static volatile boolean connecting;

    public final Context context;
    public final ArcBlue arcBlue;
    public final BleScanManager scanManager;
    public VcardManager vcardManager;

    public volatile boolean allowRepeat;
    public volatile boolean accessInProgress;
    public volatile boolean connectionBusy;
    public volatile boolean ready = true;
    public volatile boolean disconnecting;
    public volatile boolean closed;
    public volatile int state;
    public volatile int closeReason;
    /** The last access's result: RESULT_OPENED, RESULT_REFUSED or RESULT_FAILED; -1 before any. */
    public volatile int result = -1;
    public long retryDelay = 1000L;

    public BleDevice device;
    public BlockTransferState transfer;
    public GattConnectionManager link;
    public BluetoothGattCharacteristic dataCharacteristic;
    public DiffieHellmanExchange exchange;
    public byte[] sessionKey;
    public final ArrayDeque<byte[]> outFrames = new ArrayDeque<>();
    public final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    public final Runnable timeoutTask = () -> {
        if (connecting || connectionBusy) {
            close();
            closeReason = 1;
            scheduleRetry(retryDelay);
        }
    };

    public BleController(Context context, ArcBlue arcBlue, BleScanManager scanManager, VcardManager vcardManager) {
        this.context = context;
        this.arcBlue = arcBlue;
        this.scanManager = scanManager;
        this.vcardManager = vcardManager;
    }

    /** Opens the link to device; the exchange starts once the reader's characteristic notifies. */
    public void connect() {
        GattConnectionManager l = new GattConnectionManager(new BlePeripheral(device.device, device.payload, 0));
        link = l;
        closed = false;
        l.connect(context, transfer.timeoutMs, (p, e) -> onConnected(l), (p, e) -> onLinkEnded(l, e));
    }

    private void onConnected(GattConnectionManager l) {
        connecting = false;
        connectionBusy = true;
        device.connected = true;
        arcBlue.connected = true;
        new Handler(Looper.getMainLooper()).post(new DeviceEventNotifier(device, 3));
        l.discoverServices(transfer.timeoutMs, (p, e) -> {
            BluetoothGattService service = e == null && l.gatt != null ? l.gatt.getService(SERVICE_UUID) : null;
            dataCharacteristic = service == null ? null : service.getCharacteristic(DATA_UUID);
            if (dataCharacteristic == null) {
                finish(RESULT_FAILED);
                return;
            }
            l.setNotifyState(dataCharacteristic, true, transfer.timeoutMs,
                    (p2, ch, e2) -> onFrame(ch.getValue()), (p3, ch, e3) -> {
                        if (e3 != null) {
                            finish(RESULT_FAILED);
                            return;
                        }
                        exchange = new DiffieHellmanExchange();
                        send(HELLO, Util.concat(AppIdentity.challenge, fixed256(exchange.generatePublicValue())));
                    });
        });
    }

    private void send(int code, byte[] payload) {
        transfer.previousByte = (byte) code;
        outFrames.addAll(frames(transfer, code, payload));
        writeNext();
    }

    private void writeNext() {
        byte[] frame = outFrames.poll();
        if (frame == null || link == null) return;
        link.writeCharacteristic(dataCharacteristic, frame, transfer.timeoutMs,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (p, ch, e) -> {
                    if (e != null) finish(RESULT_FAILED);
                    else writeNext();
                });
    }

    private void onFrame(byte[] frame) {
        byte[] message;
        try {
            message = receive(transfer, frame);
        } catch (RuntimeException e) {
            finish(RESULT_FAILED);
            return;
        }
        if (message == null) return;
        byte[] payload = Util.copyRange(3, message.length, message);
        byte[] challenge = AppIdentity.challenge;
        if (message[0] == KEY && transfer.previousByte == HELLO && payload.length == 272) {
            byte[] secret = exchange.computeSharedSecret(Util.copyRange(0, 256, payload));
            sessionKey = secret == null ? null : keyOf(secret);
            if (sessionKey == null || !Arrays.equals(seal(Cipher.ENCRYPT_MODE, sessionKey, challenge, challenge),
                    Util.copyRange(256, 272, payload))) {
                finish(RESULT_FAILED);
                return;
            }
            send(CARDS, seal(Cipher.ENCRYPT_MODE, sessionKey, challenge, cardRecords(transfer.pending)));
        } else if (message[0] == RESULT && transfer.previousByte == CARDS && payload.length >= 16) {
            byte[] status = seal(Cipher.DECRYPT_MODE, sessionKey, challenge, Util.copyRange(0, 16, payload));
            finish(status != null && status[0] == 0 ? RESULT_OPENED : RESULT_REFUSED);
        } else {
            finish(RESULT_FAILED);
        }
    }

    /** Records the result, closes the link and takes a new access after retryDelay. */
    private void finish(int code) {
        result = code;
        transfer.finished = true;
        Log.i("DevelopmentKit", "reader " + device.getKey() + " result " + code);
        close();
        closeReason = 0;
        scheduleRetry(retryDelay);
    }

    // The link ended without close(): the reader dropped it or a GATT step timed out.
    private void onLinkEnded(GattConnectionManager l, GattStep error) {
        if (l != link) return;
        link = null;
        if (transfer != null && !transfer.finished) result = RESULT_FAILED;
        close();
        closeReason = error == null ? 0 : error.status;
        scheduleRetry(retryDelay);
    }

    /** Ends the link and the running access; the reader is marked disconnected. */
    public void close() {
        disconnecting = true;
        try {
            timeoutHandler.removeCallbacks(timeoutTask);
        } catch (Exception ignored) {
        }
        GattConnectionManager l = link;
        link = null;
        if (l != null) {
            l.disconnect(null);
        }
        outFrames.clear();
        Util.wipe(sessionKey);
        sessionKey = null;
        connecting = false;
        connectionBusy = false;
        dispatching = false;
        closed = true;
        disconnecting = false;
        arcBlue.connected = false;
        if (vcardManager != null) vcardManager.setBusy(false);
        if (device != null && device.connected) {
            new Handler(Looper.getMainLooper()).post(new DeviceEventNotifier(device, 0));
            new Handler(Looper.getMainLooper()).post(new DeviceEventNotifier(device, 4));
        }
    }

    /** After delayMs the session takes a new access again. */
    public void scheduleRetry(long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            accessInProgress = false;
            ready = true;
            state = 0;
        }, Math.max(0L, delayMs));
    }

    /** The frames of one message, numbered in state's current phase; the phase then moves on. */
    public static ArrayList<byte[]> frames(BlockTransferState state, int code, byte[] payload) {
        byte[] message = new byte[(payload.length + 3 + 15) / 16 * 16];
        message[0] = (byte) code;
        message[1] = (byte) (payload.length >> 8);
        message[2] = (byte) payload.length;
        System.arraycopy(payload, 0, message, 3, payload.length);
        state.inQueue = new ArrayList();
        state.loadInput(message);
        ArrayList<byte[]> frames = new ArrayList<>();
        for (int sequence = 1; sequence <= state.blockCount; sequence++) {
            state.sequence = (byte) sequence;
            byte check = state.computeCheckByte();
            frames.add(Util.concat(new byte[] {state.command, check}, state.currentBlock()));
        }
        state.phase++;
        return frames;
    }

    /**
     * Takes one frame of the peer's message: null while blocks are still to come, the message
     * ([code][length][payload], padding dropped) after its last block. A frame whose check byte
     * is not the expected one throws IllegalStateException.
     */
    public static byte[] receive(BlockTransferState state, byte[] frame) {
        if (frame == null || frame.length != 18) throw new IllegalStateException("frame length");
        state.sequence = (byte) (state.outQueue.size() / 16 + 1);
        state.blockCount = state.sequence;
        byte last = state.computeCheckByte();
        if (frame[1] != last && frame[1] != Util.rotateLeft(last, 7)) throw new IllegalStateException("check byte");
        for (int i = 2; i < 18; i++) state.outQueue.add(Byte.valueOf(frame[i]));
        if (frame[1] != last) return null;
        byte[] message = state.outputBytes();
        state.outQueue = new ArrayList();
        state.phase++;
        int length = ((message[1] & 0xFF) << 8) | (message[2] & 0xFF);
        if (length + 3 > message.length) throw new IllegalStateException("message length");
        return Util.copyRange(0, length + 3, message);
    }

    /** A Diffie-Hellman public value as exactly 256 unsigned big-endian bytes. */
    public static byte[] fixed256(byte[] value) {
        byte[] out = new byte[256];
        int n = Math.min(256, value.length);
        System.arraycopy(value, value.length - n, out, 256 - n, n);
        return out;
    }

    public static byte[] keyOf(byte[] secret) {
        return Util.copyRange(0, 16, AesHelper.digest(secret));
    }

    /** AES/CBC/NoPadding under key with iv, data zero-padded to whole blocks; null on failure. */
    public static byte[] seal(int mode, byte[] key, byte[] iv, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(Arrays.copyOf(data, (data.length + 15) / 16 * 16));
        } catch (Exception e) {
            return null;
        }
    }

    /** [count][for each card: length, data bytes]; a card's data bytes are getDataBytesOnly(). */
    public static byte[] cardRecords(List cards) {
        byte[] out = {(byte) cards.size()};
        for (Object card : cards) {
            byte[] data = Util.hexToBytes(((Vcard) card).getDataBytesOnly());
            out = Util.concat(Util.concat(out, new byte[] {(byte) data.length}), data);
        }
        return out;
    }
}
