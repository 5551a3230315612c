package com.brivono.fs.trframework;

import java.util.ArrayList;

/**
 * Helper class to keep track of session state.
 */
public final class SessionState {
    

    public int retryCount = 0;


    public int state;

    public int sequence;

    public int protocolVersion;

    public boolean firstFrame;

    public byte command;

    public byte[] sendBuffer;

    public byte[] receiveBuffer;

    public byte[] payload;

    public Integer status;

    public byte[] deviceKey;

    public byte[] iv;

    public byte[] sessionKey;

    public Encryptor cipher;

    public ArrayList pendingMessages;

    public byte[] blankIv;

    public byte[] keyBuffer;

    public boolean complete;

    public long timestamp;

    public byte[] authData;

    /** When the link was opened (ms). */
    public long startTime;

    public final Counters counters = new Counters();

    public final Settings settings = new Settings();

    /** Diagnostic counts: frames received new, status reads for missing frames. */
    public static final class Counters {
        public int packetCounter;
        public int resendCounter;
    }

    public static final class Settings {
        /** Status reads within this delay (ms) share one resend of the missing frames. */
        public long resendThrottleDelay = 50;
    }

	public SessionState() {
		// A new session starts at protocol version 2, on its first frame, at sequence zero, with
		// no status.
		this.protocolVersion = 2;
		this.firstFrame = true;
		this.sequence = 0;
		this.retryCount = 0;
		this.status = null;
		this.blankIv = new byte[16];

		// ByteFields.fill is given each whole buffer, from index 0 to its length, with the byte -1; the IV
		// buffer is 16 bytes and the key buffer 32.
		byte[] bArr = this.blankIv;
		com.evrivo.developmentkit.ByteFields.fill(bArr, (byte) -1, 0, bArr.length);

		this.keyBuffer = new byte[32];
		byte[] bArr2 = this.keyBuffer;
		com.evrivo.developmentkit.ByteFields.fill(bArr2, (byte) -1, 0, bArr2.length);
		this.state = 3;
	}
}
