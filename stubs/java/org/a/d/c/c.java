// Stand-in for the app's SIP/SDP stack (not served under this name): empty adapter of the call listener.
package org.a.d.c;

import org.a.d.f.e;

public class c implements d {
	public void a(a_2 call, String reason, e response) {}

	public void a(a_2 call, e response) {}

	public void b(a_2 call, String reason, e response) {}

	public void b(a_2 call, e response) {}

	public void c(a_2 call, e response) {}

	public void d(a_2 call, e response) {}

	public void e(a_2 call, e request) {}
}
