// Stand-in for the ARCblue door reader (a device, BLE service 0x5301), through Robolectric's
// Bluetooth shadows: it advertises its settings, accepts the GATT connection of its device, offers
// the data characteristic and speaks the exchange of com.evrivo.developmentkit.BleController (the
// layout is written there; this side uses its frame and cipher statics). It opens for the cards
// whose data bytes are enrolled and counts the openings.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.brivono.fs.trframework.GattConnectionManager;
import com.evrivo.developmentkit.BleController;
import com.evrivo.developmentkit.BlockTransferState;
import com.evrivo.developmentkit.DiffieHellmanExchange;
import com.evrivo.developmentkit.Util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Acting as the connection interceptor for its device, it receives each connectGatt call to that
 * address. It then puts itself in place of the phone's callback, forwarding connection, discovery
 * and descriptor events unchanged and answering characteristic writes with its own frames.
 */
public final class DoorReader extends BluetoothGattCallback implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    public final BluetoothDevice device;
    /** The 8 advertised bytes after BC 51 (BleDevice's layout). */
    public final byte[] settings;
    /** Hex of the card data bytes this reader opens for. */
    public final Set<String> enrolled = new HashSet<>();
    /**
     * Each complete CARDS message adds one to openings or to refusals, never to both.
     */
    public int openings;
    public int refusals;

    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private BluetoothGattCharacteristic data;
    /**
     * Frame-reassembly state is made fresh on each new connection, so partial frames never carry
     * over from an earlier link.
     */
    private BlockTransferState state;
    /**
     * challenge and key are set only by a HELLO message, and CARDS handling relies on them, so
     * HELLO must come first on a connection.
     */
    private byte[] challenge;
    private byte[] key;

    /**
     * Cards are hex strings, compared with the hex form of each record's data bytes, so they must
     * match Util.bytesToHex's output exactly.
     */
    public DoorReader(String address, byte[] settings, String... cards) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.settings = settings;
        enrolled.addAll(Arrays.asList(cards));
        // From now on a GATT connection to this address reaches onNewGattConnection instead of
        // Robolectric's default handling.
        shadowOf(device).setGattConnectionInterceptor(this);
    }

    /** Its advertisement: flags, the 0x5301 UUID list, the name and 12 manufacturer bytes (BC 51, settings, 2 spare). */
    public byte[] advertisement() {
        byte[] head = {2, 0x01, 0x06, 3, 0x03, 0x01, 0x53, 8, 0x09, 'A', 'R', 'C', 'b', 'l', 'u', 'e', 13, (byte) 0xFF, (byte) 0xBC, 0x51};
        // The manufacturer structure's length of 13 counts its type byte, BC 51 and 10 further
        // bytes. copyOf fits the settings to those 10 bytes, padding 8 settings bytes with 2 zero
        // spare bytes.
        return Util.concat(head, Arrays.copyOf(settings, 10));
    }

    public ScanResult scanResult(int rssi) {
        return new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi, System.nanoTime());
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        this.gatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        phone = shadow.getGattCallback();
        // The phone's original callback is saved before this object takes its place, so every
        // event can still be passed on to it.
        shadow.setGattCallback(this);
        BluetoothGattService service = new BluetoothGattService(BleController.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        data = new BluetoothGattCharacteristic(BleController.DATA_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // The data characteristic carries a CCCD so the phone can enable notifications, as it
        // would on the real reader.
        data.addDescriptor(new BluetoothGattDescriptor(GattConnectionManager.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(data);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(data);
        state = new BlockTransferState();
        // The connection is reported through the main looper, so it arrives only once the looper
        // runs, after connectGatt has returned.
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(device.getAddress()));
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        // These three callbacks only pass the event through to the phone.
        phone.onConnectionStateChange(g, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        phone.onServicesDiscovered(g, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        phone.onDescriptorWrite(g, descriptor, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
        // The value is copied before the phone's callback runs, so later changes to the
        // characteristic value cannot alter this frame.
        byte[] frame = characteristic.getValue().clone();
        phone.onCharacteristicWrite(g, characteristic, status);
        // receive collects frames in state and returns null until a whole message is complete.
        byte[] message = BleController.receive(state, frame);
        if (message == null) return;
        // message[0] is the message code, and the payload starts after a 3-byte header.
        byte[] payload = Arrays.copyOfRange(message, 3, message.length);
        if (message[0] == BleController.HELLO) {
            // A HELLO payload holds a 16-byte challenge followed by the phone's 256-byte public
            // value, at bytes 16 to 271.
            challenge = Arrays.copyOfRange(payload, 0, 16);
            DiffieHellmanExchange exchange = new DiffieHellmanExchange();
            byte[] own = BleController.fixed256(exchange.generatePublicValue());
            key = BleController.keyOf(exchange.computeSharedSecret(Arrays.copyOfRange(payload, 16, 272)));
            // The KEY reply is this side's public value, padded to 256 bytes, followed by the
            // challenge sealed under the new key.
            reply(BleController.KEY, Util.concat(own, BleController.seal(Cipher.ENCRYPT_MODE, key, challenge, challenge)));
        } else if (message[0] == BleController.CARDS) {
            byte[] records = BleController.seal(Cipher.DECRYPT_MODE, key, challenge, payload);
            boolean open = false;
            // records[0] is the record count, and each record is a length byte followed by that
            // many data bytes. For {2, 3, a, b, c, 1, d}, the first record starts at 1 with length
            // 3 (a b c), and the next starts at 1 + 1 + 3 = 5 with length 1 (d).
            for (int i = 0, at = 1; i < (records[0] & 0xFF); i++, at += 1 + (records[at] & 0xFF)) {
                // One enrolled record is enough to open the door.
                open |= enrolled.contains(Util.bytesToHex(Arrays.copyOfRange(records, at + 1, at + 1 + (records[at] & 0xFF))));
            }
            if (open) openings++; else refusals++;
            byte[] result = new byte[16];
            // The 16-byte result carries 0 in byte 0 for open and 1 for refused; the other bytes
            // stay zero.
            result[0] = (byte) (open ? 0 : 1);
            reply(BleController.RESULT, BleController.seal(Cipher.ENCRYPT_MODE, key, challenge, result));
        }
    }

    private void reply(int code, byte[] payload) {
        // Each frame is posted separately to the main looper, so the phone receives them as
        // notifications in order after this write returns.
        for (byte[] frame : BleController.frames(state, code, payload)) {
            new Handler(Looper.getMainLooper()).post(() -> phone.onCharacteristicChanged(gatt, data, frame));
        }
    }
}
