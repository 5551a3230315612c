package com.brivono.fs.trframework;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The lock's commands and the one place their wire format is written (the stand-in lock uses it too).
 *
 * A message to the lock is [code, payload...]; the lock answers [code, status, body...] (status 0 =
 * success). Messages travel in frames of [len & 0xFF, (index << 4) | (len >> 8 & 0xF), chunk...]
 * ({@link #frames}); the lock keeps the mask of frames it still misses in the status characteristic
 * (u16, little-endian), and acts on a message once the phone has read that mask as 0. Multi-byte values are little-endian u16 and big-endian u32 (ByteFields.readUInt32(1, ...)).
 *
 * payload -> body per command:
 *  Authenticate: user PIN (ASCII) -> none (status 1 wrong PIN; other commands answer 4 until authenticated)
 *  LockCalibration: none -> u16 calibration, u8 flags (bit0 hasModule, bit1 moduleInfoEnabled,
 *      bit2 moduleInfoAvailable, bit3 advanced beacon), u16 config entry count, u16 module code, u8
 *      firmware major, u8 firmware minor
 *  Clock: none -> year - 2000, month 1-12, day, hour, minute, second (UTC; offsets 2-7), weekday
 *  SetClock: year - 2000, month, day, hour, minute, second -> none
 *  ModuleInfo: none -> u16 module code, module text (ASCII); ModuleInfoWithoutModuleCode (a lock whose
 *      calibration answer gave module code 0): none -> module text
 *  ConfigEntries: u16 count -> count x u16 entry values; WriteConfigEntries: u16 count, count x u16 -> none
 *  ReadMemory: u16 address, u8 size -> 0x40, data; WriteMemory: u16 address, data -> none
 *  ReadAuditLog: u16 first record, u8 max records -> u32 lock time (s), u8 count, u8 more (1 if records
 *      follow) as ReadResponsePacket reads them, then count x [u32 device time (s), u32 key serial, u8 operation]
 *  PrimaryOpen: u8 power -> none; SecondaryOpen: none -> none
 *  UpdatePayload: payload bytes -> none
 *  FlashBegin: u32 image size -> none; FlashData: image chunk (in order) -> none;
 *      FlashEnd: u8 major, u8 minor -> none (status 3 if the bytes received differ from the size)
 *  Install: installer PIN (ASCII) -> none (the PIN becomes the lock's user PIN)
 */
public enum DeviceCommand {
    Authenticate(1, 0),
    LockCalibration(2, 11),
    Clock(3, 9),
    SetClock(4, 2),
    ModuleInfo(5, 0),
    ModuleInfoWithoutModuleCode(6, 0),
    ReadMemory(7, 0),
    WriteMemory(8, 2),
    ReadAuditLog(10, 0),
    PrimaryOpen(11, 2),
    SecondaryOpen(12, 2),
    UpdatePayload(13, 2),
    FlashBegin(14, 2),
    FlashData(15, 2),
    FlashEnd(16, 2),
    Install(17, 2),
    ConfigEntries(19, 0),
    WriteConfigEntries(20, 2);

    public static final int STATUS_OK = 0;
    public static final int STATUS_WRONG_PIN = 1;
    public static final int STATUS_UNKNOWN_COMMAND = 2;
    public static final int STATUS_BAD_ARGUMENT = 3;
    public static final int STATUS_NOT_AUTHENTICATED = 4;
    /** Status of a memory read without the 0x40 marker or of the wrong length (ReadMemoryCallback). */
    public static final int STATUS_BAD_ANSWER = 39430;
    /** Status BeaconInfoSender reports when the config entries were not written. */
    public static final int STATUS_ENTRIES_NOT_WRITTEN = 39431;
    public static final int MEMORY_MARKER = 0x40;
    /** Image bytes per FlashData message (the message stays within 16 frames). */
    public static final int FLASH_CHUNK = 256;
    /** Audit-log records the lock puts in one answer (the answer stays within 16 frames). */
    public static final int AUDIT_RECORDS_PER_ANSWER = 25;
    public static final int AUDIT_RECORD_SIZE = 9;

    public final int code;
    /** The exact answer length, [code, status, body...]; 0 when the length varies. */
    public final int responseLength;

    DeviceCommand(int code, int responseLength) {
        this.code = code;
        this.responseLength = responseLength;
    }

    public static DeviceCommand of(int code) {
        for (DeviceCommand command : values()) {
            if (command.code == code) {
                return command;
            }
        }
        return null;
    }

    public final byte[] message(byte[] payload) {
        byte[] message = new byte[payload.length + 1];
        message[0] = (byte) this.code;
        System.arraycopy(payload, 0, message, 1, payload.length);
        return message;
    }

    public static byte[] answer(int code, int status, byte[] body) {
        byte[] answer = new byte[body.length + 2];
        answer[0] = (byte) code;
        answer[1] = (byte) status;
        System.arraycopy(body, 0, answer, 2, body.length);
        return answer;
    }

    /** Splits a message into frames of at most payloadSize bytes after the 2-byte header. */
    public static byte[][] frames(byte[] message, int payloadSize) {
        int count = Math.max(1, (message.length + payloadSize - 1) / payloadSize);
        byte[][] frames = new byte[count][];
        for (int index = 0; index < count; index++) {
            int offset = index * payloadSize;
            int length = Math.min(payloadSize, message.length - offset);
            byte[] frame = new byte[length + 2];
            frame[0] = (byte) (message.length & 0xFF);
            frame[1] = (byte) ((index << 4) | (message.length >> 8 & 0xF));
            System.arraycopy(message, offset, frame, 2, length);
            frames[index] = frame;
        }
        return frames;
    }

    public static byte[] u16(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    public static byte[] u32(long value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static int readU16(byte[] data, int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
    }

    /** The bytes of hex text; an odd length reads as if led by a 0. */
    public static byte[] hex(String text) {
        String even = text.length() % 2 == 0 ? text : "0" + text;
        byte[] bytes = new byte[even.length() / 2];
        for (int index = 0; index < bytes.length; index++) {
            bytes[index] = (byte) Integer.parseInt(even.substring(2 * index, 2 * index + 2), 16);
        }
        return bytes;
    }

    /** The clock fields year - 2000, month 1-12, day, hour, minute, second of a time in UTC. */
    public static byte[] clock(long timeMillis) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(timeMillis);
        return new byte[]{(byte) (calendar.get(Calendar.YEAR) - 2000), (byte) (calendar.get(Calendar.MONTH) + 1),
                (byte) calendar.get(Calendar.DAY_OF_MONTH), (byte) calendar.get(Calendar.HOUR_OF_DAY),
                (byte) calendar.get(Calendar.MINUTE), (byte) calendar.get(Calendar.SECOND)};
    }
}
