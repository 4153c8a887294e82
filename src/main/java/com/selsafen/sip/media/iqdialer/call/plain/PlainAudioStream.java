/*
 * Runs a call's audio over one TCP connection. startSession starts the recorder and player, then
 * opens the socket on a worker thread, which calls handshake and, if the call is accepted, enters
 * stream. stream starts a receive thread that decodes each readPacket result for playback, while
 * the worker encodes microphone frames and sends them with writePacket until running turns false.
 * Subclasses replace handshake, writePacket and readPacket to frame the same stream differently.
 */
package com.selsafen.sip.media.iqdialer.call.plain;

import android.content.Context;

import com.selsafen.sip.media.RtpPlayer;
import com.selsafen.sip.media.iqdialer.call.RtpSession;
import com.selsafen.sip.media.iqdialer.receive.UdpAudioChannel;
import com.selsafen.sip.media.iqdialer.rtp.codec.CodecRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

/** Plain TCP session ("tcd"): a 64-byte call hello, then the encoded audio as a raw stream both ways. */
public class PlainAudioStream extends RtpSession {
	protected volatile boolean running = false;
	protected Socket socket = null;
	protected InputStream input = null;
	protected OutputStream output = null;
	protected String type = "tcp";
	protected int frames;

	public PlainAudioStream(Context context, String ip, int port, int packetTime, CodecRegistry.Listener listener) {
		super(context, ip, port, packetTime, listener);
		// A tcpPtime of zero or below falls back to one frame per write.
		frames = tcpPtime > 0 ? tcpPtime : 1;
	}

	@Override
	public void startSession() {
		audioRouter.applyCallMode();
		running = true;
		recorder.startRecording();
		player.play();
		new Thread(new Runnable() {
			public void run() {
				try {
					socket = new Socket(mediaIp, mediaPort);
					socket.setTcpNoDelay(true);
					input = socket.getInputStream();
					output = socket.getOutputStream();
					if (handshake())
						stream();
					socket.close();
				} catch (IOException e) {
					// An exception after stopSession has cleared running is treated as the normal
					// end of the call and is not printed.
					if (running)
						e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	public void stopSession() {
		running = false;
		releaseMedia(socket);
	}

	void stream() throws IOException {
		new Thread(new Runnable() {
			public void run() {
				try {
					byte[] audio;
					// A zero-length read is skipped; a null from readPacket, or any IOException,
					// ends the receive thread.
					while (running && (audio = readPacket()) != null)
						if (audio.length > 0)
							decodeAndPlay(audio, audio.length);
				} catch (IOException e) {
				}
			}
		}).start();
		short[] pcm = new short[160];
		byte[] frame = new byte[bufferSize];
		byte[] payload = new byte[bufferSize];
		while (running) {
			int len = 0;
			for (int f = 0; f < frames; f++) {
				int n = recorder.read(pcm, 0, pcm.length);
				if (n > 0) {
					// Encodes one read of up to 160 samples into frame; out is the number of
					// encoded bytes, appended to payload at len.
					int out = RtpPlayer.m(rtpHandle, pcm, 0, frame, n, n, 0);
					System.arraycopy(frame, 0, payload, len, out);
					len += out;
				}
			}
			// While UdpAudioChannel.enabled is false the microphone is still read, so captured
			// frames are dropped rather than queued.
			if (UdpAudioChannel.enabled && len > 0)
				writePacket(payload, len);
		}
	}

	/** Sends the 64-byte call hello; the relay answers "success" to accept the call. */
	protected boolean handshake() throws IOException {
		byte[] hello = new byte[64];
		byte[] id = ("type:" + type + ",call_id: " + defaultUri).getBytes();
		System.arraycopy(id, 0, hello, 0, Math.min(id.length, hello.length));
		output.write(hello);
		output.flush();
		byte[] reply = new byte[64];
		int n = input.read(reply);
		return n > 0 && new String(reply, 0, n).contains("success");
	}

	protected void writePacket(byte[] payload, int len) throws IOException {
		output.write(payload, 0, len);
		output.flush();
	}

	/** Returns the next audio bytes, or null when the stream has ended. */
	protected byte[] readPacket() throws IOException {
		// Reads at most frames*20 bytes per call, e.g. 20 frames give a 400-byte buffer, and
		// returns only the bytes that arrived.
		byte[] buf = new byte[frames * 20];
		int n = input.read(buf);
		return n < 0 ? null : Arrays.copyOf(buf, n);
	}
}
