// Stand-in for the app's SIP/SDP stack (not served under this name): a SIP URI (optional user, host, optional port).
package org.a.d.a;

public class b {
	public String user, host;
	public int port = -1;

	/** "host", "host:port" or "user@host[:port]". */
	public b(String s) {
		s = s.trim();
		if (s.startsWith("sip:"))
			s = s.substring(4);
		int at = s.indexOf('@');
		if (at >= 0) {
			user = s.substring(0, at);
			s = s.substring(at + 1);
		}
		int c = s.lastIndexOf(':');
		if (c > 0 && s.indexOf(']') < c) {
			port = Integer.parseInt(s.substring(c + 1));
			s = s.substring(0, c);
		}
		host = s;
	}

	public b(String user, String host) {
		this(host);
		this.user = user;
	}

	/** The host. */
	public String a() { return host; }

	public String toString() { return "sip:" + (user == null ? "" : user + "@") + host + (port > 0 ? ":" + port : ""); }
}
