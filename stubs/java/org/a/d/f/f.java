// Stand-in for the app's SIP/SDP stack (not served under this name): builds SIP requests.
package org.a.d.f;

import org.a.d.a.a_2;
import org.a.d.a.b;

public class f {
	/** An INVITE to requestUri, To to, From from (also the Contact user), with the Call-ID held in callId and an SDP offer. */
	public static e a(org.a.d.g.f stack, b requestUri, a_2 to, a_2 from, a_2 callId, String sdp) {
		e r = request(stack, "INVITE", requestUri, from, to, callId.a + "@" + callId.b.host);
		r.set("Content-Type", "application/sdp");
		r.body = sdp;
		return r;
	}

	/** An out-of-dialog request (e.g. OPTIONS, INFO) from from to requestUri, with a new Call-ID. */
	public static e a(org.a.d.g.f stack, String method, b requestUri, a_2 from) {
		a_2 to = new a_2((requestUri.user == null ? "" : requestUri.user + "@") + requestUri.host);
		return request(stack, method, requestUri, from, to, stack.b(stack.ip));
	}

	public static e request(org.a.d.g.f stack, String method, b requestUri, a_2 from, a_2 to, String callId) {
		e r = new e(method, requestUri.toString());
		r.set("Max-Forwards", "70");
		r.set("From", from + ";tag=" + Long.toHexString(System.nanoTime()));
		r.set("To", to.toString());
		r.set("Call-ID", callId);
		r.set("CSeq", "1 " + method);
		r.set("Contact", stack.contact(from.a));
		return r;
	}
}
