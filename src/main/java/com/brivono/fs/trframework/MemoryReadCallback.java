package com.brivono.fs.trframework;

/** Result of a memory read: exitCode 0 with the data, or another code with null data. */
public interface MemoryReadCallback {

    void onReadComplete(int exitCode, byte[] data);
}
