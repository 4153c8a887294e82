/*
 * Frames call audio for a TCP tunnel. writePacket puts a 12-byte RTP header, with the listener's
 * payload type and a rising sequence number, after a 2-byte big-endian length, then adds the
 * payload and passes the frame to the plain stream's writer. readPacket reads one such frame by
 * its length and drops the first 12 bytes.
 */
package com.selsafen.sip.media.iqdialer.transport.tunnel;

import android.content.Context;

import com.selsafen.sip.media.iqdialer.call.RtpHeader;
import com.selsafen.sip.media.iqdialer.call.plain.PlainAudioStream;
import com.selsafen.sip.media.iqdialer.rtp.codec.CodecRegistry;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

/** TCP tunnel session ("tsm"): whole RTP packets, each preceded by its 2-byte length. */
public final class TunnelAudioChannel extends PlainAudioStream {
	int sequence = 0;
	final RtpHeader header = new RtpHeader(new byte[12], 12);

	public TunnelAudioChannel(Context context, String ip, int port, int packetTime, CodecRegistry.Listener listener) {
		super(context, ip, port, packetTime, listener);
		type = "tsm";
		header.setPayloadType(listener.payloadType);
	}

	@Override
	protected void writePacket(byte[] payload, int len) throws IOException {
		byte[] pkt = new byte[14 + len];
		// The counter keeps growing, but the mask wraps the header field to 16 bits, so 65536 goes
		// out as 0.
		header.setSequenceNumber(sequence++ & 0xFFFF);
		System.arraycopy(header.buffer, 0, pkt, 2, 12);
		// The length counts header plus payload but not the two prefix bytes. For example, 160
		// payload bytes give 172, written as 0x00, 0xAC.
		pkt[0] = (byte) ((12 + len) >> 8);
		pkt[1] = (byte) (12 + len);
		System.arraycopy(payload, 0, pkt, 14, len);
		super.writePacket(pkt, pkt.length);
	}

	@Override
	protected byte[] readPacket() throws IOException {
		DataInputStream in = new DataInputStream(input);
		byte[] pkt = new byte[in.readUnsignedShort()];
		in.readFully(pkt);
		// A frame of 12 bytes or fewer yields an empty payload rather than an error.
		return pkt.length > 12 ? Arrays.copyOfRange(pkt, 12, pkt.length) : new byte[0];
	}
}
