/*
 * Carries a call's audio over two TLS connections. One is registered with a dst:orig message and
 * also carries the recorded packets out; the other is registered with dst:term. Both read incoming
 * audio for this session. startSession sets call mode, starts the recorder and player and runs
 * SendLoop on a new thread. SendLoop registers both SslSender objects, then records packets of
 * sslPtime steps of 160 samples, and every newPortCount passes a helper thread replaces both
 * connections. stopSession clears running, which ends SendLoop, and its exit stops both receive
 * loops.
 */
package com.selsafen.sip.media.iqdialer.sslcall;

import android.content.Context;

import com.selsafen.sip.media.RtpPlayer;
import com.selsafen.sip.media.iqdialer.call.RtpSession;
import com.selsafen.sip.media.iqdialer.rtp.codec.CodecRegistry;
import com.selsafen.sip.media.iqdialer.receive.UdpAudioChannel;

import java.io.ByteArrayOutputStream;

public final class SslPlainAudioSession extends RtpSession {
	Thread recordThread = null;
	boolean running = true;
	int pendingCount = 0;
	/**
	 * Read from the inherited sslSockCount, though only slot 0 of each array is used.
	 */
	int sockCount = sslSockCount;
	/**
	 * Id source for every SslSender this session opens; SendLoop resets it.
	 */
	static int tidCounter = 0;

	public SslPlainAudioSession(Context context, String serverAdr, int serverPort, int ptime,
			CodecRegistry.Listener listener) {
		super(context, serverAdr, serverPort, ptime, listener);
	}

	@Override
	public final void startSession() {
		audioRouter.applyCallMode();
		recorder.startRecording();
		player.play();
		recordThread = new Thread(new SendLoop());
		recordThread.start();
	}

	@Override
	public final void stopSession() {
		running = false;
		try {
			player.stop();
			recorder.stop();
			recorder.release();
			player.release();
			audioRouter.restoreAudio();
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	final class SendLoop implements Runnable {
		public void run() {
			int out_length, tmp_length;
			byte[] out_buffer = new byte[2048];
			short[] tmp_buffer = new short[4096];
			running = true;
			player.play();
			recorder.startRecording();
			SslSender[] mSslSoc = new SslSender[sockCount];
			SslSender[] mSslSocTerm = new SslSender[sockCount];
			String callId = "call_id: " + defaultUri;
			byte[] buff = new byte[64];
			// Registration for the first connection, copied into a 64-byte zero-padded buffer,
			// because SslSender.send treats exactly 64 bytes as a registration.
			String uri = "type:ssl,dst:orig,"+callId;
			byte[] res = uri.getBytes();
			for (int i = 0; i < res.length && i < buff.length; i++) {
				buff[i] = res[i];
			}

				tidCounter = 0;// tid;
				int sslPktTimeInterval = sslPtime * 160;
				// creating the ssl sockets
				int countres = 0;
				int result;
				// Up to five attempts, stopping early on success or a terminal reply.
				do {
					SslSender csTmp = new SslSender(mediaIp, mediaPort,	instance, tidCounter++, sslPtime, "send");
					result = csTmp.send(buff, buff.length);
					++countres;
					if (result == 1) {
						mSslSoc[0] = csTmp;
					}
				} while (countres <= 4 && running && result == 0);

				// Same call id, marked dst:term, for the second connection.
				uri = "type:ssl,dst:term,"+callId;
		    	byte[] termBuff = new byte[64];
			    res = uri.getBytes();
			    for (int i = 0; i < res.length && i < termBuff.length; i++) {
				    termBuff[i] = res[i];
			    }

					countres = 0;
				do {
					SslSender csTmp = new SslSender(mediaIp, mediaPort,	instance, tidCounter++, sslPtime, "term");
					result = csTmp.send(termBuff, termBuff.length);
					++countres;
					if (result == 1) {
						mSslSocTerm[0] = csTmp;
					}
				} while (countres <= 4 && running && result == 0);
			// Without both sockets set up the call has no media path: the session ends.
			if (mSslSoc[0] == null || mSslSocTerm[0] == null)
				running = false;
			// createConn counts loop passes; when it reaches newPortCount, both connections are
			// renewed.
			int newPortCount = sslPortCount, createConn = 0;
			while (running) {
				ByteArrayOutputStream outstr = new ByteArrayOutputStream(1000);
				if (UdpAudioChannel.enabled) {
					// With sslPtime 0, ten reads of 160 samples make up a packet.
					if (sslPktTimeInterval == 0)
						sslPktTimeInterval = 10 * 160;
					for (int d = 0; d < sslPktTimeInterval; d += 160) {
						tmp_length = recorder.read(tmp_buffer, 0, 160);
						out_length = RtpPlayer.m(rtpHandle, tmp_buffer, 0, out_buffer,
								tmp_length, tmp_length, 0);
						outstr.write(out_buffer, 0, out_length);
					}
					byte[] encoded = outstr.toByteArray();
					
					int pktLeng = encoded.length;
					// Writes only a packet of exactly 20 bytes per sslPtime unit; for example,
					// sslPtime 3 needs 60 bytes.
					if (pktLeng == 20 * sslPtime) {
						// Audio goes out only on the dst:orig connection.
						int sendResult = mSslSoc[0].send(encoded, pktLeng);
						// For audio, send returns 0 only when the write threw, and that ends the
						// session loop.
						if (sendResult == 0) {
							running = false;
							break;
						}
					}
					pendingCount = 0;
					pendingCount++;
					if (createConn == newPortCount) {
						// Renewal runs on its own thread, so connecting does not pause recording.
						new Thread() {
							public void run() {
								int countres = 0;
								int result;
								do {
									// Registers the new connections with the same buff and
									// termBuff as at setup.
									SslSender csTmp = new SslSender(mediaIp, mediaPort,	instance, tidCounter++, sslPtime, "");
									result = csTmp.send(buff, buff.length);
									++countres;
									if (result == 1) {
										// Stops the old receive loop before the new connection
										// takes the slot.
										mSslSoc[0].running = false;
										mSslSoc[0] = csTmp;
									} else if (result == -1) {
										mSslSoc[0].running = false;
										break;
									}
									if (countres > 2 || !running)
										break;
								} while (result == 0);
								// Renews the term connection whatever the outcome for the send
								// connection.
								countres = 0;
								do {
									SslSender csTmp = new SslSender(mediaIp, mediaPort,	instance, tidCounter++, sslPtime, "");
									result = csTmp.send(termBuff, termBuff.length);
									++countres;
									if (result == 1) {
										mSslSocTerm[0].running = false;
										mSslSocTerm[0] = csTmp;
									} else if (result == -1) {
										mSslSocTerm[0].running = false;
										break;
									}
									// At most three attempts, and fewer once the session stops.
									if (countres > 2 || !running)
										break;
								} while (result == 0);
							}
						}.start();
						createConn = 0;
					}
					createConn++;
				}
			}// End while runnign
			// The catch covers slots left null when registration failed.
			try {
					mSslSoc[0].running = false;
					mSslSocTerm[0].running = false;
			} catch (Exception e) {
			}
		}
	}
}
