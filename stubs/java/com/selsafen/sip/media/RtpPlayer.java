package com.selsafen.sip.media;

import android.content.Context;

/**
 * Stands in for the native audio codec library: each 8 samples of 16-bit PCM are averaged into one
 * G.711 mu-law byte (160 samples -> 20 bytes, the frame size the callers expect) and expanded back.
 */
public final class RtpPlayer {
	private static int handles = 0;

	/** Records nothing and checks nothing: the native library took its context and key here. */
	public static void p(Context context, byte[] key) {
	}

	/** Creates a codec handle; the stand-in keeps no per-handle state. */
	public static synchronized int y(short codecId, short frameLength, byte codecType, byte vad, int device, int flags, String address) {
		return ++handles;
	}

	/** Encodes len samples from pcm[off] into out; returns the number of bytes written. */
	public static int m(int handle, short[] pcm, int off, byte[] out, int len, int len2, int flags) {
		int n = 0;
		for (int i = 0; i + 8 <= len && n < out.length; i += 8) {
			int sum = 0;
			for (int k = 0; k < 8; k++)
				sum += pcm[off + i + k];
			out[n++] = toMuLaw(sum / 8);
		}
		return n;
	}

	/** Decodes the byte count in the low 16 bits of lenAndCodec from data into pcm; returns samples. */
	public static int M(int handle, byte[] data, short[] pcm, int lenAndCodec) {
		int len = Math.min(lenAndCodec & 0xFFFF, Math.min(data.length, pcm.length / 8));
		for (int i = 0; i < len; i++) {
			short s = fromMuLaw(data[i]);
			for (int k = 0; k < 8; k++)
				pcm[i * 8 + k] = s;
		}
		return len * 8;
	}

	static byte toMuLaw(int sample) {
		int sign = sample < 0 ? 0x80 : 0;
		int mag = Math.min(Math.abs(sample), 32635) + 132;
		int exp = 7;
		while (exp > 0 && (mag & (0x4000 >> (7 - exp))) == 0)
			exp--;
		int mant = (mag >> (exp + 3)) & 0x0F;
		return (byte) ~(sign | (exp << 4) | mant);
	}

	static short fromMuLaw(byte b) {
		int u = ~b & 0xFF;
		int mag = ((((u & 0x0F) << 3) + 132) << ((u >> 4) & 7)) - 132;
		return (short) ((u & 0x80) != 0 ? -mag : mag);
	}
}
