package com.brivono.fs.trframework;

/**
 * Answer to one command sent to the lock: the status byte and the whole answer message
 * ([command code, status, body...], see {@link DeviceCommand}); null data when nothing came back.
 */
public interface ResponseListener {
    void onResponse(int status, byte[] data);
}
