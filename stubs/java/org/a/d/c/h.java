// Stand-in for the app's SIP/SDP stack (not served under this name): registration listener.
package org.a.d.c;

public interface h {
	/** Registered; status e.g. "200 OK". */
	void a(String status, org.a.d.f.e response);

	/** Failed; status e.g. "403 Forbidden" or "Timeout". */
	void b(String status, org.a.d.f.e response);
}
