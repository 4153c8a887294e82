// Stand-in for the app's SIP/SDP stack (not served under this name): an SDP media description (media field, optional connection, attributes).
package org.a.c;

import java.util.Vector;

public class c {
	public d a;
	public b b;
	public Vector<a_2> c;

	@SuppressWarnings("unchecked")
	public c(d media, b conn, Vector<?> attrs) {
		a = media;
		b = conn;
		c = attrs == null ? new Vector<a_2>() : (Vector<a_2>) attrs;
	}

	/** Value of the first attribute with this name, or null. */
	public String a(String name) {
		for (a_2 x : c)
			if (x.a.equals(name))
				return x.b == null ? "" : x.b;
		return null;
	}

	public String toString() {
		StringBuilder s = new StringBuilder("m=" + a + "\r\n");
		if (b != null)
			s.append("c=").append(b).append("\r\n");
		for (a_2 x : c)
			s.append("a=").append(x).append("\r\n");
		return s.toString();
	}
}
