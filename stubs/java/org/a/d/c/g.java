// Stand-in for the app's SIP/SDP stack (not served under this name): a registration (REGISTER with Digest, refreshed while q).
package org.a.d.c;

import org.a.d.g.f;
import org.a.d.h.i;

public class g {
	static final String[] NAMES = { "command", "secret", "token", "setid", "idnt", "dv" };
	static String[] extra = new String[0];
	static final int EXPIRES = 3600;

	/** Keep refreshing the registration. */
	public boolean q = true;
	final f stack;
	final org.a.d.a.b registrar;
	final org.a.d.a.a_2 aor, contact;
	final String user, password;
	final h listener;
	final String tag = Long.toHexString(System.nanoTime());
	String callId;
	int cseq;

	public g(f stack, org.a.d.a.b registrar, org.a.d.a.a_2 aor, org.a.d.a.a_2 contact, String user, String password, h listener) {
		this.stack = stack;
		this.registrar = registrar;
		this.aor = aor;
		this.contact = contact;
		this.user = user;
		this.password = password;
		this.listener = listener;
	}

	/** Values of the extra headers every REGISTER carries. */
	public static void a(String command, String secret, String token, String setid, String idnt, String dv) {
		extra = new String[] { command, secret, token, setid, idnt, dv };
	}

	/** Registers (asynchronously); the listener hears the outcome. */
	public void b() { register(EXPIRES, null); }

	/** Unregisters (Expires 0) without reporting. */
	public void a() {
		q = false;
		register(0, null);
	}

	synchronized org.a.d.f.e build(int expires) {
		if (callId == null)
			callId = stack.b(stack.ip);
		org.a.d.f.e r = org.a.d.f.f.request(stack, "REGISTER", new org.a.d.a.b(registrar.host), aor, aor, callId);
		r.set("From", aor + ";tag=" + tag);
		r.set("CSeq", ++cseq + " REGISTER");
		r.set("Contact", stack.contact(contact.a));
		r.set("Expires", String.valueOf(expires));
		for (int k = 0; k < extra.length; k++)
			if (extra[k] != null)
				r.set(NAMES[k], extra[k]);
		return r;
	}

	void register(final int expires, final org.a.d.f.e challenge) {
		final org.a.d.f.e r = build(expires);
		if (challenge != null)
			r.a(org.a.d.h.h.digest(challenge, "REGISTER", r.uri, user, password), false);
		new org.a.d.h.h(stack, r, new i() {
			public void a(org.a.d.h.h t) {
				if (expires > 0 && listener != null)
					listener.b("Timeout", r.reply(408, "Request Timeout"));
			}

			public void a(org.a.d.h.h t, org.a.d.f.e resp) {}

			public void b(org.a.d.h.h t, org.a.d.f.e resp) {
				if (expires == 0)
					return;
				if (listener != null)
					listener.a(resp.statusText(), resp);
				int next = resp.d("Expires") ? Integer.parseInt(resp.get("Expires").trim()) : expires;
				Thread refresh = new Thread(() -> {
					try {
						Thread.sleep(next * 500L);
					} catch (InterruptedException ex) {
					}
					if (q)
						register(EXPIRES, null);
				});
				refresh.setDaemon(true);
				refresh.start();
			}

			public void c(org.a.d.h.h t, org.a.d.f.e resp) {
				int code = resp.o().a();
				if ((code == 401 || code == 407) && challenge == null)
					register(expires, resp);
				else if (expires > 0 && listener != null)
					listener.b(resp.statusText(), resp);
			}
		}).a();
	}
}
