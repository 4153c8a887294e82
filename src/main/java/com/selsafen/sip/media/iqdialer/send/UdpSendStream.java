package com.selsafen.sip.media.iqdialer.send;

import android.content.Context;

import com.selsafen.sip.media.iqdialer.receive.UdpAudioChannel;
import com.selsafen.sip.media.iqdialer.rtp.codec.CodecRegistry;

import java.io.IOException;
import java.net.DatagramSocket;

/**
 * UDP session ("usp") that moves to a fresh local port every udpspNewPort packets; the port before
 * keeps receiving until the next move, so late replies to it still play.
 */
public class UdpSendStream extends UdpAudioChannel {
	protected int portEvery;
	int sent = 0;
	DatagramSocket previous = null;

	public UdpSendStream(Context context, String ip, int port, int packetTime, CodecRegistry.Listener listener) {
		super(context, ip, port, packetTime, listener);
		portEvery = udpspNewPort;
	}

	@Override
	protected void send(byte[] data) throws IOException {
		if (portEvery > 0 && ++sent % portEvery == 0) {
			if (previous != null)
				previous.close();
			previous = socket;
			socket = openSocket();
		}
		super.send(data);
	}

	@Override
	public void stopSession() {
		super.stopSession();
		if (previous != null)
			previous.close();
	}
}
