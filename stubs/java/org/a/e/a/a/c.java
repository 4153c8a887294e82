// Stand-in for the app's SIP/SDP stack (not served under this name): big-endian encoding of a 96-bit transaction id.
package org.a.e.a.a;

import java.math.BigInteger;

public final class c {
	/** 12 bytes, most significant first, low 96 bits of v. */
	public static byte[] a(BigInteger v) {
		byte[] r = new byte[12], s = v.toByteArray();
		int n = Math.min(12, s.length);
		System.arraycopy(s, s.length - n, r, 12 - n, n);
		return r;
	}
}
