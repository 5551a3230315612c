package gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.brivono.fs.trframework.GattConnectionManager;

/**
 * GattConnectionManager's characteristic write, run on the main thread (the write counterpart of
 * ActionTask kind 4).
 */
public final class CharacteristicWriteTask implements Runnable {

    public final int writeType;
    public final int kind;
    public final GattConnectionManager owner;
    public final BluetoothGattCharacteristic characteristic;
    public final byte[] data;

    public CharacteristicWriteTask(int writeType, int kind, GattConnectionManager owner, BluetoothGattCharacteristic characteristic, byte[] data) {
        this.writeType = writeType;
        this.kind = kind;
        this.owner = owner;
        this.characteristic = characteristic;
        this.data = data;
    }

    @Override
    public void run() {
        BluetoothGatt gatt = owner.gatt;
        // Without a link, or when the write cannot start, the caller is told at once.
        if (gatt == null) {
            GattConnectionManager.onCharacteristicWrite(owner, characteristic, GattStep.notConnected());
            return;
        }
        characteristic.setWriteType(writeType);
        characteristic.setValue(data);
        if (!gatt.writeCharacteristic(characteristic)) {
            GattConnectionManager.onCharacteristicWrite(owner, characteristic, GattStep.failed("writeCharacteristic"));
        }
    }
}
