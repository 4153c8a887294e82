// Stand-in for the app's SIP/SDP stack (not served under this name): an SDP attribute line a=name:value.
package org.a.c;

public class a_2 {
	public String a, b;

	public a_2(String name, String value) { a = name; b = value; }

	public String toString() { return b == null ? a : a + ":" + b; }
}
