// Stand-in for the app's SIP/SDP stack (not served under this name): a relay message: 20-byte header (type, length, cookie, id) and type-length-value attributes padded to 4 bytes.
package org.a.e.a.a;

import java.io.ByteArrayOutputStream;

public final class b {
	public byte[] a = new byte[20];
	final ByteArrayOutputStream attrs = new ByteArrayOutputStream();

	/** Writes a 16-bit value big-endian at off. */
	public static void a(int v, byte[] buf, int off) {
		buf[off] = (byte) (v >> 8);
		buf[off + 1] = (byte) v;
	}

	/** Appends an attribute. */
	public void a(int type, byte[] v) {
		byte[] h = new byte[4];
		a(type, h, 0);
		a(v.length, h, 2);
		attrs.write(h, 0, 4);
		attrs.write(v, 0, v.length);
		for (int i = v.length; i % 4 != 0; i++)
			attrs.write(0);
	}

	/** The whole message, with the attribute section length in bytes 2-3. */
	public byte[] a() {
		byte[] body = attrs.toByteArray(), r = new byte[20 + body.length];
		System.arraycopy(a, 0, r, 0, 20);
		a(body.length, r, 2);
		System.arraycopy(body, 0, r, 20, body.length);
		return r;
	}
}
