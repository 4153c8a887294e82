// Stand-in for the app's SIP/SDP stack (not served under this name): a client transaction (send, retransmit, match responses).
package org.a.d.h;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.a.d.f.e;
import org.a.d.g.f;

public class h {
	/** RFC 3261 T1 and the transaction timeout 64*T1, in ms. */
	static final int T1 = 500, TIMEOUT = 64 * T1;

	public final f stack;
	public final e request;
	final i listener;
	public String branch;
	volatile boolean done, provisional;

	public h(f stack, e request, i listener) {
		this.stack = stack;
		this.request = request;
		this.listener = listener;
	}

	/** Sends the request; retransmits on UDP; reports a timeout through the listener. */
	public void a() {
		branch = "z9hG4bK" + Long.toHexString(System.nanoTime()) + org.a.f.n.a();
		stack.transactions.put(branch, this);
		Thread t = new Thread(() -> {
			int wait = T1, spent = 0;
			try {
				stack.b();
				request.headers.removeIf(m -> m.name.equalsIgnoreCase("Via"));
				request.a(new org.a.d.e.m("Via", stack.via(branch)), true);
				if (request.d("Contact"))
					request.set("Contact", request.get("Contact").replaceFirst("(sip:([^@>]*@)?)[^;>]*", "$1" + stack.ip + ":" + stack.port));
				stack.send(request);
				while (!done && spent < TIMEOUT) {
					wait = Math.min(wait, TIMEOUT - spent);
					Thread.sleep(wait);
					spent += wait;
					boolean invite = request.method.equals("INVITE");
					if (invite && provisional)
						return;
					if (!done && !stack.reliable())
						stack.send(request);
					wait = invite ? wait * 2 : Math.min(wait * 2, 8 * T1);
				}
			} catch (Exception ex) {
			}
			if (!done) {
				done = true;
				stack.transactions.remove(branch);
				if (listener != null)
					listener.a(this);
			}
		}, "sip-tx");
		t.setDaemon(true);
		t.start();
	}

	/** A response matched to this transaction by its Via branch. */
	public void response(e r) {
		int code = r.o().a();
		if (code < 200) {
			provisional = true;
			if (listener != null && !done)
				listener.a(this, r);
			return;
		}
		if (request.method.equals("INVITE") && code >= 300)
			ack(r);
		if (done)
			return;
		done = true;
		stack.transactions.remove(branch);
		if (listener == null)
			return;
		if (code < 300)
			listener.b(this, r);
		else
			listener.c(this, r);
	}

	void ack(e r) {
		e ack = new e("ACK", request.uri);
		ack.a(new org.a.d.e.m("Via", request.v().value), false);
		for (String n : new String[] { "From", "Call-ID" })
			ack.set(n, request.get(n));
		ack.set("To", r.get("To"));
		ack.set("CSeq", request.cseq() + " ACK");
		ack.set("Max-Forwards", "70");
		try {
			stack.send(ack);
		} catch (Exception ex) {
		}
	}

	/** The Authorization (or Proxy-Authorization) header answering a 401/407 challenge (RFC 2617 Digest, MD5). */
	public static org.a.d.e.m digest(e challenge, String method, String uri, String user, String password) {
		boolean proxy = challenge.o().a() == 407;
		String c = challenge.get(proxy ? "Proxy-Authenticate" : "WWW-Authenticate");
		String realm = param(c, "realm"), nonce = param(c, "nonce"), qop = param(c, "qop"), opaque = param(c, "opaque");
		String ha1 = md5(user + ":" + realm + ":" + password), ha2 = md5(method + ":" + uri);
		String v = "Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri
				+ "\", algorithm=MD5";
		if (qop != null && qop.contains("auth")) {
			String cnonce = Long.toHexString(System.nanoTime());
			v += ", qop=auth, nc=00000001, cnonce=\"" + cnonce + "\", response=\""
					+ md5(ha1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + ha2) + "\"";
		} else
			v += ", response=\"" + md5(ha1 + ":" + nonce + ":" + ha2) + "\"";
		if (opaque != null)
			v += ", opaque=\"" + opaque + "\"";
		return new org.a.d.e.m(proxy ? "Proxy-Authorization" : "Authorization", v);
	}

	/** A parameter of a Digest challenge or credentials, unquoted, or null. */
	public static String param(String header, String name) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[\\s,]" + name + "=(\"([^\"]*)\"|([^,\\s]*))")
				.matcher(" " + header.replaceFirst("^\\s*Digest", ""));
		return m.find() ? (m.group(2) != null ? m.group(2) : m.group(3)) : null;
	}

	public static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, d));
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}
}
