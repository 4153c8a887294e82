// Stand-in for the app's SIP/SDP stack (not served under this name): random numbers for RTP/SIP ids.
package org.a.f;

import java.security.SecureRandom;

public final class n {
	static final SecureRandom R = new SecureRandom();

	/** Random 16-bit value (sequence numbers). */
	public static int a() { return R.nextInt(0x10000); }

	/** Random 0 <= value < bound. */
	public static int a(int bound) { return R.nextInt(bound); }

	/** Random unsigned 32-bit value (SSRC, timestamps). */
	public static long b() { return R.nextInt() & 0xffffffffL; }
}
