/*
 * Sends every relay message twice, through the inherited socket and through a second one opened on
 * the first send. Each socket has its own receive thread, and both feed unwrap. unwrap drops a
 * message whose bytes hash the same as one of the last 16 seen, so the second copy of a message is
 * not played.
 */
package com.selsafen.sip.media.iqdialer.dualrelay;

import android.content.Context;

import com.selsafen.sip.media.iqdialer.altrelay.AltRelayCall;
import com.selsafen.sip.media.iqdialer.rtp.codec.CodecRegistry;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.LinkedList;

/** Relay session ("asp") sending each message over two local sockets, playing the first copy. */
public final class DualRelayCall extends AltRelayCall {
	DatagramSocket second = null;
	final LinkedList<Integer> recent = new LinkedList<Integer>();

	public DualRelayCall(Context context, String ip, int port, int packetTime, CodecRegistry.Listener listener) {
		super(context, ip, port, packetTime, listener);
	}

	@Override
	protected void send(byte[] data) throws IOException {
		// Created lazily here rather than in startSession, so the second socket and its receive
		// thread start with the first outgoing message.
		if (second == null)
			second = openSocket();
		super.send(data);
		second.send(new DatagramPacket(data, data.length, mediaAddress, mediaPort));
	}

	@Override
	protected byte[] unwrap(byte[] data, int len) {
		Integer hash = Arrays.hashCode(Arrays.copyOf(data, len));
		// Locked because both receive threads call unwrap at the same time on the shared list.
		synchronized (recent) {
			if (recent.contains(hash))
				return null;
			recent.add(hash);
			// Keeps only the 16 most recent hashes, so a copy arriving more than 16 messages late
			// is played again.
			if (recent.size() > 16)
				recent.removeFirst();
		}
		return super.unwrap(data, len);
	}

	@Override
	public void stopSession() {
		super.stopSession();
		if (second != null)
			second.close();
	}
}
