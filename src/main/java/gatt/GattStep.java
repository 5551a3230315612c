package gatt;

import com.brivono.fs.trframework.GattConnectionManager;
import com.brivono.fs.trframework.TimerDelegate;
import com.brivono.fs.trframework.WatchdogRegistry;

import java.util.Locale;

/**
 * The error of a GATT step (null means success everywhere). Kind 18 is the disconnect watchdog
 * of GattConnectionManager.disconnect: when it fires, the link ends (its timers too) and the error
 * given to disconnect is reported, whether or not the peripheral answered.
 */
public final class GattStep implements TimerDelegate {

    public static final int NOT_CONNECTED = 0;
    public static final int FAILED = 1;
    public static final int TIMEOUT = 2;
    public static final int GATT_STATUS = 3;

    public final int kind;
    public final int status;
    public final String operation;
    public final GattConnectionManager owner;
    public final GattStep error;

    private GattStep(int kind, int status, String operation) {
        this.kind = kind;
        this.status = status;
        this.operation = operation;
        this.owner = null;
        this.error = null;
    }

    public GattStep(GattConnectionManager owner, String requestId, GattStep error, int kind, int status) {
        this.kind = kind;
        this.status = status;
        this.operation = requestId;
        this.owner = owner;
        this.error = error;
    }

    public static GattStep notConnected() {
        return new GattStep(NOT_CONNECTED, 0, null);
    }

    public static GattStep failed(String operation) {
        return new GattStep(FAILED, 0, operation);
    }

    public static GattStep timeout() {
        return new GattStep(TIMEOUT, 0, null);
    }

    public static GattStep gattStatus(int status) {
        return new GattStep(GATT_STATUS, status, null);
    }

    public boolean isTimeout() {
        return kind == TIMEOUT;
    }

    @Override
    public void onTimer(WatchdogRegistry timer, Object userInfo) {
        GattConnectionManager.onDisconnected(owner, error);
    }

    @Override
    public String toString() {
        switch (kind) {
            case NOT_CONNECTED:
                return "GattStep: not connected";
            case FAILED:
                return "GattStep: " + operation + " failed";
            case TIMEOUT:
                return "GattStep: timeout";
            case GATT_STATUS:
                return String.format(Locale.US, "GattStep: status %d", status);
            default:
                return "GattStep: disconnect watchdog " + operation;
        }
    }
}
