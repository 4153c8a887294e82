// Stand-in for the app's SIP/SDP stack (not served under this name): an SDP connection field, printed without "c=" (nettype addrtype address).
package org.a.c;

public class b {
	public String a;

	public b(String value) { a = value.trim(); }

	public String toString() { return a; }
}
