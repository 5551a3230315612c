package com.brivono.fs.trframework;

import gatt.GattStep;

/** A whole frame received (error null), or the reason none was. */
public interface CompletionCallback {

    void onComplete(GattStep error, byte[] data);
}
