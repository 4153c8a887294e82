/*
 * Fills the byte array pkt.a of a new b with a type value, the bytes of a_2.a and 12 bytes of a
 * timestamp built from n.a(8001) + 1000. It then calls pkt.a with 6 and a five-character random id
 * and with 10 and the audio, and returns pkt.a().
 */
package com.selsafen.sip.media.iqdialer.call;

import java.math.BigInteger;
import java.util.Random;

import org.a.e.a.a.a_2;
import org.a.e.a.a.b;
import org.a.e.a.a.c;
import org.a.f.n;

public final class RtpPacketBuilder {
	 
	public static byte[] buildPacket(byte[] audio) {
		b pkt = new b();

		// sets packet type
		b.a(1, pkt.a, 0);
		// build timeStamp
		BigInteger bi = BigInteger.valueOf(n.a(8001) + 1000);
		byte[] timeStamp = c.a(bi);
		// copy fixed prefix bytes
		System.arraycopy(a_2.a, 0, pkt.a, 4, a_2.a.length);
		// set TimeStamp (12 bytes)
		System.arraycopy(timeStamp, 0, pkt.a, 4 + a_2.a.length, 12);
		// set id
		Random rnd = new Random();
		StringBuilder builder = new StringBuilder(5);
		String chars = "7599466483973386934226859583984648543683";
		// Each character is picked uniformly from the digit string with java.util.Random, so the
		// id is always five digit characters.
		for (int i = 0; i < 5; i++) {
			int index = rnd.nextInt(chars.length());
			builder.append(chars.charAt(index));
		}
		pkt.a(6, builder.toString().getBytes());
		// set Data
		pkt.a(10, audio);
		return pkt.a();
	}

}
