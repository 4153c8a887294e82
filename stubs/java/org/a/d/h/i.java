// Stand-in for the app's SIP/SDP stack (not served under this name): client transaction listener.
package org.a.d.h;

public interface i {
	/** No final response in time. */
	void a(h t);

	/** Provisional (1xx) response. */
	void a(h t, org.a.d.f.e response);

	/** Success (2xx) response. */
	void b(h t, org.a.d.f.e response);

	/** Failure (3xx-6xx) response. */
	void c(h t, org.a.d.f.e response);
}
