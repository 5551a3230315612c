package failure;

import com.brivono.fs.trframework.BleDevice;
import com.brivono.fs.trframework.ErrorCallback;
import com.brivono.fs.trframework.TRFramework;

/**
 * Told when a request without an operation (authenticate) fails. The target, when given, is a
 * TRDeviceDelegate told the device; the failure is always logged.
 */
public final class FailureHandler implements ErrorCallback {
    public final Object target;
    public final int kind;

    public FailureHandler(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void onFailed(BleDevice bleDevice) {
        TRFramework.logDebugFormatted(FailureHandler.class, "RequestFailed", "%s", bleDevice.connection.bucketPrefix());
        if (this.target != null) {
            ((TRFramework.TRDeviceDelegate) this.target).onComplete(bleDevice.device);
        }
    }
}
