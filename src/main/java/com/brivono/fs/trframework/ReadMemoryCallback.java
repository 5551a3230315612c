/*
 * Checks a memory read before passing it on. With exit code 0 the response must begin with the
 * memory marker, and the bytes after it become the data. A missing marker gives null data; data
 * whose length is not expectedSize is passed on as is. Both cases turn the exit code into
 * STATUS_BAD_ANSWER. A nonzero exit code passes through with null data.
 */
package com.brivono.fs.trframework;

import com.evrivo.developmentkit.AppIdentity;
import com.evrivo.developmentkit.ErrorReporter;

import java.util.Locale;

public final class ReadMemoryCallback implements MemoryReadCallback {

    public final BleDevice device;
    public final long address;
    public final int expectedSize;
    public final MemoryReadCallback callback;

    public ReadMemoryCallback(BleDevice device, long address, int expectedSize, MemoryReadCallback callback) {
        this.device = device;
        this.address = address;
        this.expectedSize = expectedSize;
        this.callback = callback;
    }

    @Override
    public final void onReadComplete(int exitCode, byte[] response) {
        this.device.getClass();
        byte[] data = null;
        if (exitCode == 0) {
            // a valid response starts with 0x40 followed by the memory contents
            if (response != null && response.length > 0 && response[0] == DeviceCommand.MEMORY_MARKER) {
                // For example, a 5-byte response with the marker gives 4 data bytes, which are
                // accepted only when expectedSize is 4.
                data = AppIdentity.subArray(1, response.length - 1, response);
            }

            String.format(Locale.US, "Read Memory Complete, address: %X, size: %d, returned %d bytes with exitCode %X, bytes: %s", new Object[]{this.address, this.expectedSize, data != null ? data.length : 0, exitCode, ErrorReporter.toHexString(data)});
            if (data == null || data.length != this.expectedSize) {
                exitCode = DeviceCommand.STATUS_BAD_ANSWER;
            }
        }

        this.callback.onReadComplete(exitCode, data);
    }
}
