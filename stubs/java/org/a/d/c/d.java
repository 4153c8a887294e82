// Stand-in for the app's SIP/SDP stack (not served under this name): listener of an outgoing call.
package org.a.d.c;

import org.a.d.f.e;

public interface d {
	/** Accepted (2xx). */
	void a(a_2 call, String reason, e response);

	/** Session progress (183). */
	void a(a_2 call, e response);

	/** Refused (3xx-6xx or timeout). */
	void b(a_2 call, String reason, e response);

	/** Ringing (180). */
	void b(a_2 call, e response);

	/** Cancelled (487). */
	void c(a_2 call, e response);

	/** Closed locally. */
	void d(a_2 call, e response);

	/** Bye from the far end. */
	void e(a_2 call, e request);
}
