package results;

import com.brivono.fs.trframework.DeviceCommand;
import com.brivono.fs.trframework.ResponseListener;

/**
 * Checks that a successful answer carries count u16 values after [code, status] (else
 * STATUS_BAD_ANSWER), then hands it on.
 */
public final class ResultCallback implements ResponseListener {
    public final int count;
    public final ResponseListener next;

    public ResultCallback(int count, ResponseListener next) {
        this.count = count;
        this.next = next;
    }

    @Override
    public final void onResponse(int status, byte[] data) {
        if (status == 0 && (data == null || data.length != 2 + 2 * this.count)) {
            status = DeviceCommand.STATUS_BAD_ANSWER;
        }
        this.next.onResponse(status, data);
    }
}
