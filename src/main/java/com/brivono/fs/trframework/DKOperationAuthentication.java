package com.brivono.fs.trframework;

/** How an operation proves it may run on the lock: a code, an access code and the code's type. */
public final class DKOperationAuthentication {

    public static final DKJsonAdapter JSON_ADAPTER = new DKJsonAdapter(2);

    public final String code;
    public final String accessCode;
    public final int codeType;

    public DKOperationAuthentication(String code, String accessCode, int codeType) {
        this.code = code;
        this.accessCode = accessCode;
        this.codeType = codeType;
    }

    /** The user's PIN as the code; code type 0 (the adapter reads a missing type as -1). */
    public static DKOperationAuthentication userPin(String pin) {
        return new DKOperationAuthentication(pin, null, 0);
    }
}
