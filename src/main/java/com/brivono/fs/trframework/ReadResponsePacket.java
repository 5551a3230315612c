/*
 * decode fills the three fields from data: timestamp through ByteFields.readUInt32, count from
 * index 4, and status from index 5 masked to 0–255.
 */
package com.brivono.fs.trframework;

/**
 * Decoded read response packet
 */
public final class ReadResponsePacket extends ResponsePacket {

	public long timestamp;
	public int count;
	public int status;

	public ReadResponsePacket() {
		super(6);
	}

	@Override
	public final void decode() {
		this.timestamp = com.evrivo.developmentkit.ByteFields.readUInt32(1, 0, data);
		this.count = com.evrivo.developmentkit.ByteFields.readUInt8(4, data);
		this.status = data[5] & 0xff;
	}
}
