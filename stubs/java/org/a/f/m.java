// Stand-in for the app's SIP/SDP stack (not served under this name): a whitespace token reader over a header or SDP field value.
package org.a.f;

public final class m {
	final String[] t;
	int p;

	public m(String s) { t = s.trim().split("\\s+"); }

	/** Skips one token. */
	public m v() { p++; return this; }

	/** The next token, or null at the end. */
	public String w() { return p < t.length ? t[p++] : null; }
}
