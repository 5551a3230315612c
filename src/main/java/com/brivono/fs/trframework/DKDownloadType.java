package com.brivono.fs.trframework;

/** How a key's data reached the lock; value is the number in JSON. */
public enum DKDownloadType {
    None(0),
    Full(1),
    Partial(2);

    public final int value;

    DKDownloadType(int value) {
        this.value = value;
    }
}
