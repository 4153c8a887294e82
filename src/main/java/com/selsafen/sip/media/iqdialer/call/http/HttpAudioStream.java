/*
 * Carries call audio over HTTP/1.1 by reusing PlainAudioStream's TCP connection and threads and
 * replacing its three hooks. handshake sends the request head with the URL-encoded call id and
 * accepts the call on a 200 status line. writePacket frames each payload as one chunk of the
 * request body, and readPacket returns one chunk of the response body per call.
 */
package com.selsafen.sip.media.iqdialer.call.http;

import android.content.Context;

import com.selsafen.sip.media.iqdialer.call.plain.PlainAudioStream;
import com.selsafen.sip.media.iqdialer.rtp.codec.CodecRegistry;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URLEncoder;

/** HTTP session ("tht"): one chunked POST carries the audio up, its chunked response carries it back. */
public final class HttpAudioStream extends PlainAudioStream {

	public HttpAudioStream(Context context, String ip, int port, int packetTime, CodecRegistry.Listener listener) {
		super(context, ip, port, packetTime, listener);
	}

	@Override
	protected boolean handshake() throws IOException {
		output.write(("POST /media?call_id=" + URLEncoder.encode(defaultUri, "UTF-8") + " HTTP/1.1\r\nHost: " + mediaIp
				+ ":" + mediaPort + "\r\nContent-Type: application/octet-stream\r\nTransfer-Encoding: chunked\r\n\r\n").getBytes());
		output.flush();
		String status = readLine();
		// Skips the response headers up to the blank line that ends them; readLine throws once the
		// stream is closed with nothing read, so this loop cannot spin at end of stream.
		while (readLine().length() > 0)
			;
		return status.contains(" 200 ");
	}

	@Override
	protected void writePacket(byte[] payload, int len) throws IOException {
		output.write((Integer.toHexString(len) + "\r\n").getBytes());
		output.write(payload, 0, len);
		output.write("\r\n".getBytes());
		output.flush();
	}

	@Override
	protected byte[] readPacket() throws IOException {
		// The size line is hexadecimal, e.g. "a0" gives a 160-byte chunk; size zero is the last
		// chunk, and its null ends the receive loop.
		int size = Integer.parseInt(readLine().trim(), 16);
		if (size == 0)
			return null;
		byte[] chunk = new byte[size];
		new DataInputStream(input).readFully(chunk);
		// Consumes the CRLF that follows every chunk's data, so the next call starts on a size
		// line.
		readLine();
		return chunk;
	}

	String readLine() throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = input.read()) != -1 && c != '\n')
			if (c != '\r')
				line.append((char) c);
		if (c == -1 && line.length() == 0)
			throw new IOException("stream closed");
		return line.toString();
	}
}
