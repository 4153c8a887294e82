/*
 * Writes a fixed 12-byte RTP header into a caller-supplied buffer: version 2 in the top two bits
 * of byte 0 and payload type 15 in byte 1, then big-endian sequence number, timestamp and SSRC
 * taken from n.a() and n.b().
 */
package com.selsafen.sip.media.iqdialer.call;

import org.a.f.n;

/**
 * RTP header.
 */
public final class RtpHeader {

	public byte buffer[];
	public int length;

	/** Can construct this wrapper on a buffer of at least 12 bytes of uninitialized memory. */
	public RtpHeader(byte dat[], int len) {
		buffer = dat;
		length = len;
		if (length < 12)
			length = 12;
		long ssrc = n.b();
		int sequenceNo = n.a();
		long stamp = n.b();
		if (length >= 12) {
			// RTP version 2
			buffer[0] = (byte) ((buffer[0] & 077) | 0200);
		}
		setPayloadType(15);
		setSequenceNumber(sequenceNo);
		setTimestamp(stamp);
		setSsrc(ssrc);
	}

	/**
	 * Fills data[left..right-1] from the last byte backwards, so 0x0102 over bytes 2 to 4 gives
	 * data[2]=1 and data[3]=2, and bits above the range are dropped.
	 */
	static private void writeBigEndian(long value, byte data[], int left, int right) {
		while (--right >= left) {
			data[right] = (byte) (value % 256);
			value >>= 8;
		}
	}

	private void setSsrc(long value) {
		if (length >= 12)
			writeBigEndian(value, buffer, 8, 12);
	}

	public final void setPayloadType(int value) {
		if (length >= 12) {
			buffer[1] = (byte) ((buffer[1] & 0200) | (value & 0177));
		}
	}

	public final void setTimestamp(long value) {
		if (length >= 12)
			writeBigEndian(value, buffer, 4, 8);
	}

	public final void setSequenceNumber(int value) {
		if (length >= 12)
			writeBigEndian(value, buffer, 2, 4);
	}
}
