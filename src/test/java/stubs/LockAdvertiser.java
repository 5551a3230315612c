package stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a lock's BLE advertiser: it keeps the state a lock advertises and builds the scan
 * records it would send, in the layout of com.brivono.fs.trframework.AdvertisementParser
 * (manufacturer data of company 0xFFFF, little-endian, then the local name).
 */
public final class LockAdvertiser {

    public final BluetoothDevice device;
    public long serialNumber;
    public long systemCode = 7;
    public int productCode = 0x1A2B;
    public int capabilitiesReferenceId = 1;
    public int batteryCapacity = 90;
    public boolean doorUnlocked;
    public boolean doorOpen;
    public boolean supportsMode6;
    public int eventCounter;
    public String name = "Front door";
    // When set, the manufacturer data stops after this many bytes (a truncated advertisement).
    public int truncateTo = -1;

    public LockAdvertiser(String address, long serialNumber) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.serialNumber = serialNumber;
    }

    public byte[] manufacturerData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le(out, serialNumber, 4);
        le(out, systemCode, 4);
        out.write((doorUnlocked ? 1 : 0) | (doorOpen ? 2 : 0));
        out.write(batteryCapacity);
        le(out, productCode, 2);
        out.write(capabilitiesReferenceId);
        out.write(1);
        le(out, supportsMode6 ? 2 : 0, 2);
        le(out, eventCounter, 2);
        out.writeBytes("AB12".getBytes(StandardCharsets.US_ASCII));
        byte[] data = out.toByteArray();
        return truncateTo < 0 ? data : java.util.Arrays.copyOf(data, truncateTo);
    }

    public ScanResult advertise(int rssi) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] data = manufacturerData();
        out.writeBytes(new byte[]{2, 0x01, 0x06, (byte) (data.length + 3), (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
        out.writeBytes(data);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.writeBytes(nameBytes);
        return scanResult(device, out.toByteArray(), rssi);
    }

    /** An advertisement of some other device: flags and a name only. */
    public static ScanResult otherDevice(BluetoothDevice device, int rssi) {
        return scanResult(device, new byte[]{2, 0x01, 0x06, 4, 0x09, 'T', 'V', '1'}, rssi);
    }

    private static ScanResult scanResult(BluetoothDevice device, byte[] record, int rssi) {
        return new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
    }

    private static void le(ByteArrayOutputStream out, long value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((int) (value >> (8 * i)) & 0xFF);
        }
    }
}
