// Stand-in for the app's SIP/SDP stack (not served under this name): a name address user@host (user a, host b).
package org.a.d.a;

public class a_2 {
	public String a;
	public b b;

	public a_2(String s) {
		b = new b(s);
		a = b.user;
		b.user = null;
	}

	public String toString() { return "<sip:" + (a == null ? "" : a + "@") + b.toString().substring(4) + ">"; }
}
