// Stand-in for the app's SIP/SDP stack (not served under this name): an outgoing call session (INVITE dialog).
package org.a.d.c;

import org.a.d.g.f;
import org.a.d.h.h;
import org.a.d.h.i;

public class e extends a_2 {
	/** Session states tested with b(int). */
	public static final int IDLE = 0, CALLING = 1, EARLY = 2, ACTIVE = 6, CLOSED = 8;

	final f stack;
	final org.a.d.a.a_2 contact;
	final String user, password;
	final d listener;
	volatile int state = IDLE;
	String local, remote;
	org.a.d.f.e invite, ok;
	h tx;
	boolean authed;
	int cseq;

	public e(f stack, org.a.d.a.a_2 contact, String user, String password, d listener) {
		this.stack = stack;
		this.contact = contact;
		this.user = user;
		this.password = password;
		this.listener = listener;
	}

	/** Sends the INVITE. */
	public void a(org.a.d.f.e request) {
		invite = request;
		local = request.body;
		callId = request.get("Call-ID");
		cseq = request.cseq();
		stack.calls.put(callId, this);
		state = CALLING;
		send();
	}

	/** Remote SDP (null before the far end sent one). */
	public String c() { return remote; }

	/** Local SDP. */
	public String b() { return local; }

	/** Sets the local SDP. */
	public void a(String sdp) { local = sdp; }

	/** Is the session in this state? */
	public boolean b(int s) { return state == s; }

	/** Hangs up at once (the caller may halt the stack next): BYE when connected, CANCEL while the INVITE is pending. */
	public void d() {
		try {
			if (state == ACTIVE) {
				org.a.d.f.e bye = inDialog("BYE", ++cseq);
				bye.set("Via", stack.via("z9hG4bK" + Long.toHexString(System.nanoTime())));
				stack.send(bye);
			} else if (state == CALLING || state == EARLY) {
				org.a.d.f.e cancel = new org.a.d.f.e("CANCEL", invite.uri);
				cancel.set("Via", invite.v().value);
				for (String n : new String[] { "From", "To", "Call-ID" })
					cancel.set(n, invite.get(n));
				cancel.set("CSeq", cseq + " CANCEL");
				cancel.set("Max-Forwards", "70");
				stack.send(cancel);
			}
		} catch (Exception ex) {
		}
		close();
	}

	/** A request from the far end in this call. */
	public void request(org.a.d.f.e req) throws java.io.IOException {
		if (req.method.equals("ACK"))
			return;
		stack.send(req.reply(200, "OK"));
		if (req.method.equals("BYE")) {
			close();
			if (listener != null)
				listener.e(this, req);
		}
	}

	void close() {
		state = CLOSED;
		stack.calls.remove(callId);
	}

	org.a.d.f.e inDialog(String method, int n) {
		String target = ok != null && ok.d("Contact") ? ok.get("Contact").replaceAll("^.*<|>.*$", "") : invite.uri;
		org.a.d.f.e r = new org.a.d.f.e(method, target);
		r.set("Max-Forwards", "70");
		r.set("From", invite.get("From"));
		r.set("To", ok.get("To"));
		r.set("Call-ID", callId);
		r.set("CSeq", n + " " + method);
		return r;
	}

	void send() {
		tx = new h(stack, invite, new i() {
			public void a(h t) {
				close();
				if (listener != null)
					listener.b(e.this, "Timeout", invite.reply(408, "Request Timeout"));
			}

			public void a(h t, org.a.d.f.e r) {
				if (r.body.length() > 0)
					remote = r.body;
				if (listener == null || r.o().a() == 100)
					return;
				state = EARLY;
				if (r.o().a() == 180)
					listener.b(e.this, r);
				else
					listener.a(e.this, r);
			}

			public void b(h t, org.a.d.f.e r) {
				if (r.body.length() > 0)
					remote = r.body;
				ok = r;
				state = ACTIVE;
				org.a.d.f.e ack = inDialog("ACK", cseq);
				ack.set("Via", stack.via("z9hG4bK" + Long.toHexString(System.nanoTime())));
				try {
					stack.send(ack);
				} catch (Exception ex) {
				}
				if (listener != null)
					listener.a(e.this, r.o().b(), r);
			}

			public void c(h t, org.a.d.f.e r) {
				int code = r.o().a();
				if ((code == 401 || code == 407) && !authed) {
					authed = true;
					invite.headers.removeIf(m -> m.name.endsWith("Authorization"));
					invite.a(h.digest(r, "INVITE", invite.uri, user, password), false);
					invite.set("CSeq", ++cseq + " INVITE");
					send();
					return;
				}
				close();
				if (listener == null)
					return;
				if (code == 487)
					listener.c(e.this, r);
				else
					listener.b(e.this, r.o().b(), r);
			}
		});
		tx.a();
	}
}
