// Stand-in for the app's SIP/SDP stack (not served under this name): an SDP session description (owner, connection d, media descriptions g).
package org.a.c;

import java.util.Vector;

public class i {
	public String a = "o=- 0 0 IN IP4 0.0.0.0", b = "s=-";
	public b d;
	public Vector<c> g = new Vector<c>();

	/** A new description owned by user@host with its connection at ip. */
	public i(String owner, String ip) {
		String user = owner.contains("@") ? owner.substring(0, owner.indexOf('@')) : owner;
		long id = System.currentTimeMillis() / 1000;
		a = "o=" + user + " " + id + " " + id + " IN IP4 " + ip;
		d = new b("IN IP4 " + ip);
	}

	/** Parses SDP text. */
	public i(String text) {
		c cur = null;
		for (String line : text.split("\r?\n")) {
			if (line.length() < 2 || line.charAt(1) != '=')
				continue;
			String v = line.substring(2).trim();
			switch (line.charAt(0)) {
			case 'o': a = line.trim(); break;
			case 's': b = line.trim(); break;
			case 'c':
				if (cur == null)
					d = new b(v);
				else
					cur.b = new b(v);
				break;
			case 'm': {
				String[] f = v.split("\\s+");
				Vector<String> fmt = new Vector<String>();
				for (int k = 3; k < f.length; k++)
					fmt.add(f[k]);
				cur = new c(new d(f[0], Integer.parseInt(f[1]), f[2], fmt), null, null);
				g.add(cur);
				break;
			}
			case 'a':
				if (cur != null) {
					int k = v.indexOf(':');
					cur.c.add(k < 0 ? new a_2(v, null) : new a_2(v.substring(0, k), v.substring(k + 1)));
				}
				break;
			}
		}
	}

	public void a(c media) { g.add(media); }

	/** The first media description of this type, or null. */
	public c a(String type) {
		for (c x : g)
			if (x.a.a().equals(type))
				return x;
		return null;
	}

	public String toString() {
		StringBuilder s = new StringBuilder("v=0\r\n" + a + "\r\n" + b + "\r\n");
		if (d != null)
			s.append("c=").append(d).append("\r\n");
		s.append("t=0 0\r\n");
		for (c x : g)
			s.append(x);
		return s.toString();
	}
}
