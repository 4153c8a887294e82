// Stand-in for the app's SIP/SDP stack (not served under this name): an SDP media field m=type port proto formats.
package org.a.c;

import java.util.Vector;

public class d {
	String type, proto;
	int port;
	Vector<?> formats;

	public d(String type, int port, String proto, Vector<?> formats) {
		this.type = type;
		this.port = port;
		this.proto = proto;
		this.formats = formats;
	}

	public String a() { return type; }

	public int b() { return port; }

	/** Payload type numbers, as strings. */
	public Vector<?> d() { return formats; }

	public String toString() {
		StringBuilder s = new StringBuilder(type + " " + port + " " + proto);
		for (Object f : formats)
			s.append(' ').append(f);
		return s.toString();
	}
}
