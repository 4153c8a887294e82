// Stand-in for the app's SIP/SDP stack (not served under this name): the base of a call, known by its Call-ID.
package org.a.d.c;

public class a_2 {
	protected String callId;

	/** The Call-ID. */
	public String a() { return callId; }
}
