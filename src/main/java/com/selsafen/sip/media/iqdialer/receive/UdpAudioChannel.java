/*
 * Sends and receives call audio as RTP over UDP. startSession opens a socket whose own thread
 * receives, unwraps and plays datagrams, then starts sendLoop, which encodes framesPerPacket
 * microphone reads into one payload, wraps it and sends it. Subclasses override wrap, unwrap, send
 * and openSocket to change framing or to add and rotate sockets.
 */
package com.selsafen.sip.media.iqdialer.receive;

import android.content.Context;

import com.selsafen.sip.media.RtpPlayer;
import com.selsafen.sip.media.iqdialer.call.RtpHeader;
import com.selsafen.sip.media.iqdialer.call.RtpSession;
import com.selsafen.sip.media.iqdialer.rtp.codec.CodecRegistry;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;

/** Default media session: RTP over UDP, one local socket sending to and receiving from the relay. */
public class UdpAudioChannel extends RtpSession {
	/** Sending on/off, read by every session's send loop. */
	public static boolean enabled = true;
	/**
	 * Volatile because subclasses replace it from the send thread while stopSession reads it from
	 * another.
	 */
	protected volatile DatagramSocket socket = null;
	protected volatile boolean running = false;
	protected int framesPerPacket = 1;
	int sequence = 0;
	long timestamp = 0;
	RtpHeader header = null;
	byte[] packet = null;
	int payloadType;

	public UdpAudioChannel(Context context, String ip, int port, int packetTime, CodecRegistry.Listener listener) {
		super(context, ip, port, packetTime, listener);
		payloadType = listener.payloadType;
	}

	@Override
	public void startSession() {
		audioRouter.applyCallMode();
		running = true;
		try {
			socket = openSocket();
		} catch (IOException e) {
			e.printStackTrace();
			// When no socket can be opened, the recorder, the player and the send thread are not
			// started.
			return;
		}
		recorder.startRecording();
		player.play();
		new Thread(new Runnable() {
			public void run() {
				sendLoop();
			}
		}).start();
	}

	@Override
	public void stopSession() {
		running = false;
		releaseMedia(socket);
	}

	/** Opens a local socket and starts its receive thread. */
	protected DatagramSocket openSocket() throws IOException {
		final DatagramSocket s = new DatagramSocket();
		new Thread(new Runnable() {
			public void run() {
				byte[] buf = new byte[bufferSize];
				// buf is reused for every datagram, so unwrap must return a copy, as the base and
				// relay versions do.
				while (running && !s.isClosed()) {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					try {
						s.receive(p);
					} catch (IOException e) {
						// A receive error, such as the one that follows closing the socket, ends
						// this thread.
						break;
					}
					byte[] audio = unwrap(buf, p.getLength());
					if (audio != null && audio.length > 0)
						decodeAndPlay(audio, audio.length);
				}
			}
		}).start();
		return s;
	}

	void sendLoop() {
		short[] pcm = new short[160];
		byte[] frame = new byte[bufferSize];
		byte[] payload = new byte[bufferSize];
		while (running) {
			int len = 0;
			for (int f = 0; f < framesPerPacket; f++) {
				int n = recorder.read(pcm, 0, pcm.length);
				if (n <= 0)
					continue;
				int out = RtpPlayer.m(rtpHandle, pcm, 0, frame, n, n, 0);
				System.arraycopy(frame, 0, payload, len, out);
				len += out;
			}
			// A round with no captured samples sends nothing. A send error during the call is
			// skipped, so one lost datagram does not end the loop.
			if (!enabled || len == 0)
				continue;
			try {
				send(wrap(payload, len));
			} catch (IOException e) {
				if (!running)
					break;
			}
		}
	}

	/** Puts the RTP header before the payload. */
	protected byte[] wrap(byte[] payload, int len) {
		// The packet array is reused while the payload length stays the same and rebuilt when it
		// changes. The returned array is overwritten by the next wrap.
		if (packet == null || packet.length != 12 + len) {
			packet = new byte[12 + len];
			header = new RtpHeader(packet, packet.length);
			header.setPayloadType(payloadType);
		}
		header.setSequenceNumber(sequence++ & 0xFFFF);
		// The timestamp advances by 160 per frame, e.g. 3 frames per packet add 480, so the first
		// packet already carries 160 times framesPerPacket.
		header.setTimestamp(timestamp += 160L * framesPerPacket);
		System.arraycopy(payload, 0, packet, 12, len);
		return packet;
	}

	/** Returns the payload of a received packet, or null if it is no RTP packet. */
	protected byte[] unwrap(byte[] data, int len) {
		// Assumes a fixed 12-byte header; a datagram of 12 bytes or fewer yields null and is
		// ignored.
		return len > 12 ? Arrays.copyOfRange(data, 12, len) : null;
	}

	protected void send(byte[] data) throws IOException {
		socket.send(new DatagramPacket(data, data.length, mediaAddress, mediaPort));
	}
}
