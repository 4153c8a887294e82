// Stand-in for the app's SIP/SDP stack (not served under this name): the fixed 4-byte cookie of a relay message.
package org.a.e.a.a;

public final class a_2 {
	public static final byte[] a = { 0x21, 0x12, (byte) 0xa4, 0x42 };
}
