// Stand-in for the app's SIP/SDP stack (not served under this name): a response status line.
package org.a.d.f;

public class d {
	public int code;
	public String reason;

	public d(int code, String reason) {
		this.code = code;
		this.reason = reason;
	}

	public int a() { return code; }

	public String b() { return reason; }
}
