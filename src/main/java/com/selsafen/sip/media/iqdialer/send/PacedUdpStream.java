package com.selsafen.sip.media.iqdialer.send;

import android.content.Context;

import com.selsafen.sip.media.iqdialer.rtp.codec.CodecRegistry;

/** UDP session ("unp") packing udpPtime frames per packet, moving port every udpNewPort packets. */
public final class PacedUdpStream extends UdpSendStream {

	public PacedUdpStream(Context context, String ip, int port, int packetTime, CodecRegistry.Listener listener) {
		super(context, ip, port, packetTime, listener);
		portEvery = udpNewPort;
		try {
			framesPerPacket = Math.max(1, Integer.parseInt(udpPtime.trim()));
		} catch (Exception e) {
		}
	}
}
