// Stand-in for a lock of the HCE stack's BLE flow (a BLE device the tests cannot have), under Robolectric's
// GATT shadows: one service with one notifying characteristic. Once the phone has enabled its notifications
// (CCCD write), the lock notifies its result; a lock without a result drops the link instead.
package stubs;

import static org.robolectric.Shadows.shadowOf;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import com.oblevex.justinmobile.sdk.ble.JustinBleService;
import java.util.Arrays;
import java.util.UUID;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Building the lock is its whole setup: the constructor registers a connection interceptor for the
 * address, and that interceptor serves every later GATT connection to it.
 */
public final class JustinLock {
    /**
     * A null result makes the lock drop the link instead of answering.
     */
    public JustinLock(String address, byte[] result) {
        // Random UUIDs mean the phone side can only find the characteristic by its notify property
        // and its CCCD, not by a known UUID.
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notifying = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // The descriptor uses the CCCD UUID that JustinBleService writes to enable notifications.
        notifying.addDescriptor(new BluetoothGattDescriptor(JustinBleService.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifying);
        Handler main = new Handler(Looper.getMainLooper());
        // The interceptor runs for each connectGatt call to this address.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            // The phone's callback is read before it is replaced, so the wrapper below can forward
            // every event to it.
            BluetoothGattCallback phone = shadow.getGattCallback();
            shadow.addDiscoverableService(service);
            // The characteristic is marked as allowed to notify so the phone can subscribe to it.
            shadow.allowCharacteristicNotification(notifying);
            shadow.setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                    phone.onConnectionStateChange(g, status, newState);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    phone.onServicesDiscovered(g, status);
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                    phone.onDescriptorWrite(g, d, status);
                    // Only enabling notifications on this characteristic triggers the answer;
                    // other descriptors and other values are just forwarded.
                    if (d.getCharacteristic() == notifying && Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                        // The answer is posted, so it reaches the phone after the phone has seen
                        // its descriptor write complete.
                        main.post(() -> {
                            if (result == null) {
                                shadow.notifyDisconnection(address);
                            } else {
                                // The value is set on the characteristic and also passed in the
                                // callback, so both ways of reading it agree.
                                notifying.setValue(result);
                                phone.onCharacteristicChanged(g, notifying, result);
                            }
                        });
                    }
                }
            });
            // As with the answer, the connection is reported through the main looper rather than
            // from inside the connectGatt call.
            main.post(() -> shadow.notifyConnection(address));
        });
    }
}
