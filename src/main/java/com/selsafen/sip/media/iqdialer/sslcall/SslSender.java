/*
 * One TLS connection to the media server, used by SslPlainAudioSession. The constructor connects
 * and completes the handshake with host-name checking. send writes audio, or writes a 64-byte
 * registration and reads the reply. After a successful registration, its own thread passes each
 * block read to the session's decodeAndPlay until stopped or the stream ends. The last constructor
 * argument is not used.
 */
package com.selsafen.sip.media.iqdialer.sslcall;

import com.selsafen.sip.media.iqdialer.call.RtpSession;
import com.selsafen.sip.media.iqdialer.call.net.TlsSocketFactory;

import java.io.InputStream;
import java.io.OutputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class SslSender extends Thread {
	String host = null;
	int port = 0, tid = 0;
	InputStream input = null;
	OutputStream output = null;
	SSLSocket socket = null;
	/**
	 * The session clears this to stop the receive loop at its next read.
	 */
	public boolean running = true;
	boolean closed = false;
	RtpSession listener = null;
	int ptime;

	public SslSender(String host, int port, RtpSession listener, int tid,
			int ptime, String s) {
		this.host = host;
		this.port = port;
		this.listener = listener;
		this.ptime = ptime;
		this.tid = tid;
		try {
			// prendo un sslsocketfactory
			SSLContext ctx = null;
			ctx = SSLContext.getInstance("TLS");
			// server certificate is checked by the platform's default trust managers
			ctx.init(null, null, new java.security.SecureRandom());
			SSLSocketFactory factory = ctx.getSocketFactory();
			TlsSocketFactory f = new TlsSocketFactory(factory);
			socket = (SSLSocket) f.createSocket(host, port);
			socket.setUseClientMode(true);
			TlsSocketFactory.handshake(socket, host);
			this.input = socket.getInputStream();
			this.output = socket.getOutputStream();

			// settings
			
			this.socket.setTcpNoDelay(true);
			// Sixty seconds without data ends the receive loop, because any exception, a timeout
			// included, stops it.
			this.socket.setSoTimeout(60 * 1000);
			
		} catch (Exception exp) {
			// On failure the streams stay null, so send returns 0.
			exp.printStackTrace();
		}
	}

	public final int send(byte[] data, int len) {
		int res = 1;
		try {
			// Any length but 64 is audio and is written without waiting for a reply.
			if (len != 64) {
				output.write(data, 0, len);
				output.flush();
				return 1;
			} else {
				output.write(data, 0, len);
				output.flush();
				byte[] recvdata = new byte[64];
				int n = input.read(recvdata);
				// Matches the reply by substring: success gives 1, a call-not-found or closing
				// text gives -1, and anything else gives 0.
				String result = new String(recvdata, 0, n);
				if (result.contains("success")) {
					res = 1;
				} else if (result.contains("callnotfound")
						|| result.contains("404- Not found")
						|| result.contains("callunderclose")) {
					res = -1;
				} else {
					res = 0;
				}
				if (res == 1) {
					// The receive thread starts only after registration succeeds.
					this.start();
				}
			}
		} catch (Exception exp) {
			res = 0;
			exp.printStackTrace();
		}
		return res;
	}

	@Override
	public void run() {
		int n = 0;
		running = true;
		while (running) {
			try {
				// Each read takes at most 20 bytes per ptime unit, the outgoing packet size.
				byte[] recvdata = new byte[ptime * 20];
				int toread = ptime * 20;
				n = input.read(recvdata, 0, toread);
				if (n > 0) {
					listener.decodeAndPlay(recvdata, n);
				} else {
					running = false;
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				running = false;
			}
		}
		try {
			// closed keeps the socket from being closed twice.
			if (!closed) {
				try {
					socket.close();
					running = false;
					closed = true;
				} catch (Exception exp) {
					exp.printStackTrace();
				}
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}
}
