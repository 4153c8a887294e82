/*
 * Carries a call's audio over a pool of TLS connections to the media server. startSession puts
 * audio into call mode, starts the recorder and player and runs SendLoop on its own thread.
 * SendLoop registers sockCount SslConnection objects with a 64-byte call-id message, then keeps
 * recording and writes each full packet to the connection at sendIndex. On a packet count, a read
 * timeout or a debug count, a helper thread opens a replacement connection and advances sendIndex
 * under the array's lock. stopSession clears running, which ends SendLoop, and its exit stops
 * every connection's receive loop.
 */
package com.selsafen.sip.media.iqdialer.call.net;

import android.content.Context;

import com.selsafen.sip.media.RtpPlayer;
import com.selsafen.sip.media.iqdialer.call.RtpSession;
import com.selsafen.sip.media.iqdialer.rtp.codec.CodecRegistry;
import com.selsafen.sip.media.iqdialer.receive.UdpAudioChannel;

import java.io.ByteArrayOutputStream;

public class SslAudioSession extends RtpSession {
	Thread recordThread = null;
	/**
	 * Slot used for outgoing packets. It is shared by every instance, reset to 0 by each SendLoop
	 * and moved only by the replacement thread.
	 */
	static int sendIndex = 0;
	boolean running = true;
	/**
	 * Id given to each new SslConnection. SendLoop resets it to 0, and every attempt increments
	 * it, failed ones included.
	 */
	static int tidCounter = 0;
	/**
	 * Counts loop passes only while debug is true. Reaching 25 forces a replacement.
	 */
	int pendingCount = 0;
	int sockCount = sslSockCount;

	public SslAudioSession(Context context, String mediaIpAddress,
			int mediaPortNumber, int ptime, CodecRegistry.Listener listener) {
		super(context, mediaIpAddress, mediaPortNumber, ptime, listener);
	}

	@Override
	public final void startSession() {
		audioRouter.applyCallMode();
		// A failure here is ignored, because SendLoop calls startRecording again before it reads.
		try {
			recorder.startRecording();
		} catch (Exception e) {
		}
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
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	final class SendLoop implements Runnable {
		public void run() {
			int outLen, tmpLen;
			byte[] outBuffer = new byte[2048];
			short[] tmpBuffer = new short[4096];
			// Set again here, so the loop runs until stopSession clears the flag after this point.
			running = true;
			player.play();
			recorder.startRecording();
			SslConnection[] mSslSoc = new SslConnection[sockCount];
			// Registration message: the call-id text, cut to 64 bytes or zero-padded.
			// SslConnection.send treats any 64-byte write as this message and waits for the reply.
			String callId = "call_id: " + defaultUri;
			byte[] buff = new byte[64];
			byte[] res = callId.getBytes();
			for (int i = 0; i < res.length && i < buff.length; i++) {
				buff[i] = res[i];
			}
			tidCounter = 0;// tid
			sendIndex = 0;
			// Samples per packet, read 160 at a time. For example, sslPtime 2 gives 320, which is
			// two reads.
			int sslPktTimeInterval = sslPtime * 160;
			// creating the ssl sockets
			for (int i = 0; i < sockCount; i++) {
				int countres = 0;
				int result;
				// Up to five attempts per slot. Success or a terminal reply stops the retries at
				// once.
				do {
					SslConnection csTmp = new SslConnection(mediaIp,
							mediaPort, instance, tidCounter++, sslPtime);
					result = csTmp.send(buff, buff.length);
					++countres;
					if (result == 1) {
						mSslSoc[i] = csTmp;
					}
				} while (countres <= 4 && running && result == 0);
				// A socket that could not be set up leaves no way to send: the session ends.
				if (mSslSoc[i] == null) {
					running = false;
					break;
				}
			}
			int newPortCount = sslPortCount, createConn = 0;
			while (running) {
				ByteArrayOutputStream outstr = new ByteArrayOutputStream(1000);
				if (UdpAudioChannel.enabled) {
					// Falls back to ten 160-sample reads when sslPtime is 0.
					if (sslPktTimeInterval == 0)
						sslPktTimeInterval = 10 * 160;
					for (int d = 0; d < sslPktTimeInterval; d += 160) {
						tmpLen = recorder.read(tmpBuffer, 0, 160);
						outLen = RtpPlayer.m(rtpHandle, tmpBuffer, 0, outBuffer,
								tmpLen, tmpLen, 0);
						// Appends each read's output, so a packet joins all the reads of this
						// pass.
						outstr.write(outBuffer, 0, outLen);
					}
					byte[] encoded = outstr.toByteArray();
					
					int pktLeng = encoded.length;
					// Writes a packet only when it has exactly 20 bytes per sslPtime unit; for
					// example, sslPtime 2 needs 40 bytes.
					if (pktLeng == 20 * sslPtime) {
						int result;
						// Locked because the replacement thread swaps this slot and moves
						// sendIndex.
						synchronized (mSslSoc) {
							result = mSslSoc[sendIndex].send(encoded,
									pktLeng);// send
						}
						// For audio, send returns 0 only when the write threw, and that ends the
						// loop.
						if (result == 0) {
							running = false;
							break;
						}
					}
					if (debug)
						pendingCount++;
					// Triggers when createConn reaches newPortCount, when any connection's read
					// timed out (the flag is static), or when pendingCount hits 25.
					if (createConn == newPortCount
							|| SslConnection.timedOut
							|| pendingCount == 25) {
						SslConnection.timedOut = false;
						// Runs off the audio thread, so connecting and waiting for the reply don't
						// stall recording.
						new Thread() {
							public void run() {
								int countres = 0;
								int result;
								do {
									SslConnection csTmp = new SslConnection(
											mediaIp, mediaPort, instance,
											tidCounter++, sslPtime);
									result = csTmp.send(buff, buff.length);
									++countres;
									if (result == 1) {
										synchronized (mSslSoc) {
											// Stops the old connection's receive loop and puts the
											// new one in the current slot. sendIndex then moves on
											// and wraps to 0 at sockCount.
											mSslSoc[sendIndex].running = false;
											mSslSoc[sendIndex] = csTmp;
											if (++sendIndex == sockCount)
												sendIndex = 0;
										}

									} else if (result == -1) {
										synchronized (mSslSoc) {
											// On a terminal reply (call not found or closing),
											// stops the current connection without replacing it.
											mSslSoc[sendIndex].running = false;
										}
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
			try {
				// The catch also covers slots left null when setup failed.
				for (int i = 0; i < sockCount; i++) {
					mSslSoc[i].running = false;
				}
			} catch (Exception e) {
			}
		}
	}
}
