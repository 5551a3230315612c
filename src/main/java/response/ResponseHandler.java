package response;

import com.brivono.fs.trframework.ResponseListener;
import com.brivono.fs.trframework.TRFramework;

import java.util.Locale;

/**
 * Takes answers of the lock that no command waits for: they are logged with their command code and
 * status. kind is the log origin tag (11: authenticate).
 */
public final class ResponseHandler implements ResponseListener {
    public final int kind;

    public ResponseHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onResponse(int status, byte[] data) {
        TRFramework.logDebugFormatted(ResponseHandler.class, "UnexpectedAnswer", "origin %d, code %d, status %d", this.kind, data != null && data.length > 0 ? data[0] & 0xFF : -1, status);
    }
}
