package helpers;

import com.brivono.fs.trframework.BlePeripheral;
import com.brivono.fs.trframework.ResendHandler;
import com.brivono.fs.trframework.ResendRequest;

import gatt.GattStep;

/**
 * Kind 24: the status read of a ResendRequest failed, so its callback hears the error instead of
 * a resend.
 */
public final class ResendFallback implements ResendHandler {

    public final ResendRequest request;
    public final int kind;

    public ResendFallback(ResendRequest request, int kind) {
        this.request = request;
        this.kind = kind;
    }

    @Override
    public void onComplete(BlePeripheral peripheral, GattStep error) {
        if (error != null) {
            request.callback.onComplete(peripheral, error);
        }
    }
}
