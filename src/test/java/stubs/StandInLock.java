// Stand-in for the lock (a BLE device the tests cannot have): a GATT peripheral under Robolectric's
// GATT shadows that keeps the lock's state (PIN, config entries, memory, audit records, clock, firmware)
// and answers the commands of com.brivono.fs.trframework.DeviceCommand from it.
package stubs;

import static org.robolectric.Shadows.shadowOf;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import com.brivono.fs.trframework.BleDevice;
import com.brivono.fs.trframework.DeviceCommand;
import com.brivono.fs.trframework.GattConnectionManager;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import org.robolectric.shadows.ShadowBluetoothGatt;

// Characteristics: write (frames in), status (u16 mask of the frames of the message it still misses),
// data (answer frames, notified). It acts on a message once the phone has read an all-clear status.
public final class StandInLock {
    /**
     * Payload bytes per frame; each frame adds a 2-byte header of length and index, so a full
     * frame is 20 bytes.
     */
    public static final int CHUNK = 18;

    public final BluetoothDevice device;
    /**
     * Compared with the Authenticate payload as ASCII; an Install command replaces it.
     */
    public String pin;
    public final ArrayList<Integer> configEntries = new ArrayList<>();
    /**
     * Addressed by the u16 address at the start of ReadMemory and WriteMemory payloads.
     */
    public final byte[] memory = new byte[8192];
    // {device time (s), key serial, operation}
    public final ArrayList<long[]> auditRecords = new ArrayList<>();
    public int calibration = 0x0102;
    // hasModule, moduleInfoEnabled, moduleInfoAvailable, advanced beacon
    public int flags = 0x0F;
    public int moduleCode = 0x0033;
    public String moduleInfo = "Keypad";
    public int firmwareMajor = 1;
    public int firmwareMinor = 0;
    public byte[] firmware;
    public byte[] payload;
    public boolean installed;
    public int primaryOpens;
    public int secondaryOpens;
    public boolean lastPower;
    /**
     * The lock's clock shows clockBase at host time clockSetAt and runs at host speed from there;
     * SetClock moves both.
     */
    public long clockBase = 1577836800000L;
    public long clockSetAt = System.currentTimeMillis();
    /**
     * Index of one incoming frame to drop; it is reset to -1 after the first drop, while
     * loseFrameAlways drops that index every time.
     */
    public int loseFrameOnce = -1;
    public int loseFrameAlways = -1;
    /**
     * When set, complete messages get no answer at all.
     */
    public boolean silent;
    /**
     * Counts GATT connections made to this device, one per attach.
     */
    public int links;

    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic data;
    private final BluetoothGattCharacteristic status;
    private final BluetoothGattCharacteristic write;
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private boolean authenticated;
    private byte[] incoming;
    /**
     * Bit i is set once frame i of the current message has arrived.
     */
    private int incomingMask;
    /**
     * Keeps a complete message from being answered twice when the phone reads the status again.
     */
    private boolean acted;
    private ByteArrayOutputStream flash;
    private long flashSize;

    public StandInLock(String address, String pin) {
        this.pin = pin;
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        service = new BluetoothGattService(BleDevice.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        data = new BluetoothGattCharacteristic(BleDevice.DATA_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        data.addDescriptor(new BluetoothGattDescriptor(GattConnectionManager.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        status = new BluetoothGattCharacteristic(BleDevice.STATUS_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        status.setValue(new byte[2]);
        write = new BluetoothGattCharacteristic(BleDevice.WRITE_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(data);
        service.addCharacteristic(status);
        service.addCharacteristic(write);
        // Every connectGatt on this device lands in attach, so each reconnection gets a fresh
        // link.
        shadowOf(device).setGattConnectionInterceptor(this::attach);
    }

    /**
     * Example: clockBase 1000000 set 5000 ms ago gives 1005000.
     */
    public long clockMillis() {
        return clockBase + System.currentTimeMillis() - clockSetAt;
    }

    /**
     * Authentication and any half-received message are dropped per link, so the phone must
     * authenticate again after each reconnection. The connection notice is posted to the main
     * looper so it arrives after connectGatt has returned.
     */
    private void attach(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        links++;
        gatt = newGatt;
        phone = shadow.getGattCallback();
        authenticated = false;
        incoming = null;
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(data);
        shadow.setGattCallback(new Link(phone));
        main.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    private void receive(byte[] frame) {
        // Byte 0 and the low nibble of byte 1 form a 12-bit length; the high nibble is the frame
        // index, so a message spans at most 16 frames. Example: header 0x28 0x10 is length 40,
        // index 1; 40 bytes need 3 frames, so full is 0b111.
        int length = (frame[0] & 0xFF) | (frame[1] & 0xF) << 8;
        int index = (frame[1] & 0xF0) >> 4;
        int full = (1 << ((length + CHUNK - 1) / CHUNK)) - 1;
        // A frame starts a new message when there is none, when the length differs or when the
        // last one was complete; a frame whose length matches a partly received message is merged
        // into it.
        if (incoming == null || incoming.length != length || incomingMask == full) {
            incoming = new byte[length];
            incomingMask = 0;
            acted = false;
        }
        if (index == loseFrameOnce || index == loseFrameAlways) {
            loseFrameOnce = -1;
        } else {
            // The last frame of a message is shorter, so the copy length comes from the frame, not
            // CHUNK.
            System.arraycopy(frame, 2, incoming, index * CHUNK, frame.length - 2);
            incomingMask |= 1 << index;
        }
        // The status holds the frames still missing: with full 0b111 and frames 0 and 2 received,
        // it reads 0b010.
        status.setValue(DeviceCommand.u16(full & ~incomingMask));
    }

    /**
     * The answer is built once, when the message is complete and not yet answered, and is then
     * notified frame by frame on the data characteristic.
     */
    private void statusRead() {
        // With nothing received, full is 0 and the check below fails.
        int full = incoming == null ? 0 : (1 << ((incoming.length + CHUNK - 1) / CHUNK)) - 1;
        if (incoming != null && incomingMask == full && !acted && !silent) {
            acted = true;
            byte[][] frames = DeviceCommand.frames(answer(incoming), CHUNK);
            for (byte[] frame : frames) {
                // Each frame is posted separately, so the phone gets them in order on the main
                // looper after this read's callback.
                main.post(() -> phone.onCharacteristicChanged(gatt, data, frame));
            }
        }
    }

    /**
     * Byte 0 of the message is the command code and the rest is its payload. Codes DeviceCommand
     * does not know are refused first, then everything except Authenticate until a PIN has
     * matched.
     */
    private byte[] answer(byte[] message) {
        int code = message[0] & 0xFF;
        byte[] p = Arrays.copyOfRange(message, 1, message.length);
        DeviceCommand command = DeviceCommand.of(code);
        if (command == null) {
            return DeviceCommand.answer(code, DeviceCommand.STATUS_UNKNOWN_COMMAND, new byte[0]);
        }
        if (command != DeviceCommand.Authenticate && !authenticated) {
            return DeviceCommand.answer(code, DeviceCommand.STATUS_NOT_AUTHENTICATED, new byte[0]);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int result = DeviceCommand.STATUS_OK;
        switch (command) {
            case Authenticate:
                // A wrong PIN also clears an earlier successful authentication.
                authenticated = new String(p, StandardCharsets.US_ASCII).equals(pin);
                result = authenticated ? DeviceCommand.STATUS_OK : DeviceCommand.STATUS_WRONG_PIN;
                break;
            case LockCalibration:
                // Body layout: u16 calibration, flags byte, u16 entry count, u16 module code,
                // firmware major and minor, 9 bytes in all.
                body.writeBytes(DeviceCommand.u16(calibration));
                body.write(flags);
                body.writeBytes(DeviceCommand.u16(configEntries.size()));
                body.writeBytes(DeviceCommand.u16(moduleCode));
                body.write(firmwareMajor);
                body.write(firmwareMinor);
                break;
            case Clock:
                body.writeBytes(DeviceCommand.clock(clockMillis()));
                // Calendar counts weekdays from 1 for Sunday to 7 for Saturday.
                body.write(utc(clockMillis()).get(Calendar.DAY_OF_WEEK));
                break;
            case SetClock:
                Calendar calendar = utc(0);
                // The payload holds the year after 2000, month from 1, day, hour, minute and
                // second; Calendar months start at 0, hence the minus one.
                calendar.set(2000 + p[0], p[1] - 1, p[2], p[3], p[4], p[5]);
                clockBase = calendar.getTimeInMillis();
                clockSetAt = System.currentTimeMillis();
                break;
            case ModuleInfo:
            case ModuleInfoWithoutModuleCode:
                if (command == DeviceCommand.ModuleInfo) {
                    body.writeBytes(DeviceCommand.u16(moduleCode));
                }
                body.writeBytes(moduleInfo.getBytes(StandardCharsets.US_ASCII));
                break;
            case ConfigEntries:
                // The u16 at the start of the payload asks for a count; only as many entries as
                // are stored are sent.
                for (int i = 0; i < Math.min(DeviceCommand.readU16(p, 0), configEntries.size()); i++) {
                    body.writeBytes(DeviceCommand.u16(configEntries.get(i)));
                }
                break;
            case WriteConfigEntries:
                // Writing replaces the whole list: a u16 count, then that many u16 entries.
                configEntries.clear();
                for (int i = 0; i < DeviceCommand.readU16(p, 0); i++) {
                    configEntries.add(DeviceCommand.readU16(p, 2 + 2 * i));
                }
                break;
            case ReadMemory: {
                int address = DeviceCommand.readU16(p, 0);
                body.write(DeviceCommand.MEMORY_MARKER);
                // The payload is a u16 address and a length byte of 0 to 255; the answer is the
                // marker byte followed by that many bytes of memory.
                body.write(memory, address, p[2] & 0xFF);
                break;
            }
            case WriteMemory:
                System.arraycopy(p, 2, memory, DeviceCommand.readU16(p, 0), p.length - 2);
                break;
            case ReadAuditLog: {
                int first = DeviceCommand.readU16(p, 0);
                // Count is the smallest of the requested count, the per-answer cap and the records
                // left after first, never below 0. Example: 5 records and first 3 leave at most 2.
                int count = Math.max(0, Math.min(Math.min(p[2] & 0xFF, DeviceCommand.AUDIT_RECORDS_PER_ANSWER), auditRecords.size() - first));
                // Header: lock time in seconds, record count, and 1 when more records follow this
                // page.
                body.writeBytes(DeviceCommand.u32(clockMillis() / 1000));
                body.write(count);
                body.write(first + count < auditRecords.size() ? 1 : 0);
                for (int i = first; i < first + count; i++) {
                    long[] record = auditRecords.get(i);
                    // Each record is 9 bytes: time u32, key serial u32, then the operation byte.
                    body.writeBytes(DeviceCommand.u32(record[0]));
                    body.writeBytes(DeviceCommand.u32(record[1]));
                    body.write((int) record[2]);
                }
                break;
            }
            case PrimaryOpen:
                primaryOpens++;
                lastPower = p[0] == 1;
                // The record stores the command code as its operation and 0 as key serial;
                // lastPower is true only when the first payload byte is 1.
                auditRecords.add(new long[]{clockMillis() / 1000, 0, code});
                break;
            case SecondaryOpen:
                secondaryOpens++;
                auditRecords.add(new long[]{clockMillis() / 1000, 0, code});
                break;
            case UpdatePayload:
                payload = p;
                break;
            case FlashBegin:
                // The announced size is a big-endian u32; the cast to long keeps a top byte of
                // 0x80 or more from turning it negative.
                flashSize = ((long) (p[0] & 0xFF) << 24) | (p[1] & 0xFF) << 16 | (p[2] & 0xFF) << 8 | (p[3] & 0xFF);
                flash = new ByteArrayOutputStream();
                break;
            case FlashData:
                // Data before a FlashBegin is refused.
                if (flash == null) {
                    result = DeviceCommand.STATUS_BAD_ARGUMENT;
                } else {
                    flash.write(p, 0, p.length);
                }
                break;
            case FlashEnd:
                // The received byte count must equal the size from FlashBegin. Either way the
                // buffer is dropped, so each image needs a new FlashBegin.
                if (flash == null || flash.size() != flashSize) {
                    result = DeviceCommand.STATUS_BAD_ARGUMENT;
                } else {
                    firmware = flash.toByteArray();
                    firmwareMajor = p[0] & 0xFF;
                    firmwareMinor = p[1] & 0xFF;
                }
                flash = null;
                break;
            case Install:
                // Install sets the new PIN without touching the current authentication.
                pin = new String(p, StandardCharsets.US_ASCII);
                installed = true;
                break;
            default:
                // DeviceCommand values with no case here are answered as unknown.
                result = DeviceCommand.STATUS_UNKNOWN_COMMAND;
        }
        return DeviceCommand.answer(code, result, body.toByteArray());
    }

    private static Calendar utc(long millis) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Clearing first leaves no field of the current time behind, so utc(0) is a clean base for
        // SetClock.
        calendar.clear();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    /**
     * Wraps the phone's callback: frames written to the write characteristic and reads of the
     * status characteristic are seen by the lock; all other callbacks pass through unchanged.
     */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback phone;

        Link(BluetoothGattCallback phone) {
            this.phone = phone;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            phone.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            phone.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (characteristic.getUuid().equals(BleDevice.WRITE_CHARACTERISTIC_UUID)) {
                // The frame is taken in before the phone hears of the write, so its next status
                // read already reflects this frame.
                receive(characteristic.getValue());
            }
            phone.onCharacteristicWrite(g, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            // The phone sees the status value first; any answer frames are posted after it.
            phone.onCharacteristicRead(g, characteristic, value, status);
            if (characteristic.getUuid().equals(BleDevice.STATUS_CHARACTERISTIC_UUID)) {
                statusRead();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // The older overload routes through the value overload, so status reads reach
            // statusRead whichever one the platform calls.
            onCharacteristicRead(g, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            phone.onDescriptorWrite(g, descriptor, status);
        }
    }
}
