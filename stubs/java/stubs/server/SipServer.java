// Stands in for the operator's SIP server (127.0.0.1 only, UDP and TCP on one port): REGISTER with Digest
// against Accounts, INVITE answered with SDP pointing at the media relay, BYE, and the settings fetch
// (OPTIONS) and balance (INFO) queries.
package stubs.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.a.d.f.e;
import org.a.d.h.h;

public final class SipServer {
	static final String REALM = "stub";
	final Accounts accounts;
	final String mediaHost;
	final int mediaPort;
	DatagramSocket udp;
	ServerSocket tcp;
	final Set<String> nonces = ConcurrentHashMap.newKeySet();
	/** Calls in progress: Call-ID to the user who placed them. */
	public final Map<String, String> calls = new ConcurrentHashMap<String, String>();

	interface Out {
		void send(e msg) throws IOException;
	}

	SipServer(Accounts accounts, String mediaHost, int mediaPort) {
		this.accounts = accounts;
		this.mediaHost = mediaHost;
		this.mediaPort = mediaPort;
	}

	public static SipServer start(Accounts accounts, String mediaHost, int mediaPort) throws IOException {
		SipServer s = new SipServer(accounts, mediaHost, mediaPort);
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		for (int tries = 0; s.tcp == null; tries++) {
			s.udp = new DatagramSocket(new InetSocketAddress(lo, 0));
			try {
				s.tcp = new ServerSocket(s.udp.getLocalPort(), 50, lo);
			} catch (IOException ex) {
				s.udp.close();
				if (tries > 20)
					throw ex;
			}
		}
		s.thread(s::udpLoop);
		s.thread(s::tcpLoop);
		return s;
	}

	public int port() { return udp.getLocalPort(); }

	public void stop() {
		udp.close();
		try {
			tcp.close();
		} catch (IOException ex) {
		}
	}

	void thread(Runnable r) {
		Thread t = new Thread(r, "sip-server");
		t.setDaemon(true);
		t.start();
	}

	void udpLoop() {
		byte[] buf = new byte[65535];
		while (!udp.isClosed()) {
			try {
				final DatagramPacket p = new DatagramPacket(buf, buf.length);
				udp.receive(p);
				final InetSocketAddress from = (InetSocketAddress) p.getSocketAddress();
				handle(e.parse(new String(p.getData(), 0, p.getLength(), "UTF-8")), "udp", from, m -> {
					byte[] d = m.bytes();
					udp.send(new DatagramPacket(d, d.length, from));
				});
			} catch (Exception ex) {
			}
		}
	}

	void tcpLoop() {
		while (!tcp.isClosed()) {
			try {
				final Socket c = tcp.accept();
				thread(() -> {
					try {
						InputStream in = c.getInputStream();
						final OutputStream out = c.getOutputStream();
						InetSocketAddress from = (InetSocketAddress) c.getRemoteSocketAddress();
						for (e m; (m = e.read(in)) != null;)
							handle(m, "tcp", from, r -> {
								synchronized (out) {
									out.write(r.bytes());
									out.flush();
								}
							});
						c.close();
					} catch (IOException ex) {
					}
				});
			} catch (IOException ex) {
			}
		}
	}

	static String user(String header) {
		Matcher m = Pattern.compile("sip:([^@>;]+)@").matcher(header == null ? "" : header);
		return m.find() ? m.group(1) : null;
	}

	e reply(e req, int code, String reason, InetSocketAddress from) {
		e r = req.reply(code, reason);
		org.a.d.e.m via = r.v();
		if (via != null && "".equals(via.a("rport")))
			via.value = via.value.replaceFirst(";rport(?=;|$)", ";rport=" + from.getPort());
		if (via != null)
			via.value += ";received=" + from.getAddress().getHostAddress();
		if (code > 100 && !r.get("To").contains("tag="))
			r.set("To", r.get("To") + ";tag=" + Integer.toHexString(req.get("Call-ID").hashCode()));
		return r;
	}

	/** The account whose Digest credentials in header are right, or null after answering the challenge or refusal. */
	Accounts.Account auth(e req, String header, int challengeCode, InetSocketAddress from, Out out) throws IOException {
		String cred = req.get(header);
		String nonce = cred == null ? null : h.param(cred, "nonce");
		if (cred == null || !nonces.contains(nonce)) {
			nonce = Long.toHexString(System.nanoTime()) + Integer.toHexString(req.hashCode());
			nonces.add(nonce);
			e r = reply(req, challengeCode, challengeCode == 401 ? "Unauthorized" : "Proxy Authentication Required", from);
			r.set(challengeCode == 401 ? "WWW-Authenticate" : "Proxy-Authenticate",
					"Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\", algorithm=MD5, qop=\"auth\"");
			out.send(r);
			return null;
		}
		Accounts.Account a = accounts.user(h.param(cred, "username"));
		if (a == null) {
			out.send(reply(req, 404, "Not Found", from));
			return null;
		}
		String ha1 = h.md5(a.user + ":" + REALM + ":" + a.password), ha2 = h.md5(req.method + ":" + h.param(cred, "uri"));
		String qop = h.param(cred, "qop");
		String expect = qop == null ? h.md5(ha1 + ":" + nonce + ":" + ha2)
				: h.md5(ha1 + ":" + nonce + ":" + h.param(cred, "nc") + ":" + h.param(cred, "cnonce") + ":" + qop + ":" + ha2);
		if (!expect.equals(h.param(cred, "response"))) {
			out.send(reply(req, 403, "Forbidden", from));
			return null;
		}
		return a;
	}

	void handle(e req, String transport, InetSocketAddress from, Out out) throws IOException {
		if (!req.isRequest())
			return;
		Accounts.Account a;
		switch (req.method) {
		case "REGISTER":
			if ((a = auth(req, "Authorization", 401, from, out)) == null)
				return;
			e ok = reply(req, 200, "OK", from);
			ok.set("Contact", req.get("Contact"));
			ok.set("Expires", req.d("Expires") ? req.get("Expires") : "3600");
			ok.set("Balance", a.balance);
			out.send(ok);
			return;
		case "INVITE":
			if ((a = auth(req, "Proxy-Authorization", 407, from, out)) == null)
				return;
			String answer = answer(req.body);
			if (answer == null) {
				out.send(reply(req, 488, "Not Acceptable Here", from));
				return;
			}
			calls.put(req.get("Call-ID"), a.user);
			// This stub answers the INVITE itself right after the Digest check: 100, 180 and 200
			// go out back to back, and the SDP answer names the media relay. A real SIP server
			// passes the INVITE on toward the called party, so its final response, and when it
			// comes, depends on that party.
			out.send(reply(req, 100, "Trying", from));
			out.send(reply(req, 180, "Ringing", from));
			e r = reply(req, 200, "OK", from);
			r.set("Contact", "<sip:127.0.0.1:" + port() + ";transport=" + transport + ">");
			r.set("Content-Type", "application/sdp");
			r.body = answer;
			out.send(r);
			return;
		case "ACK":
			return;
		case "BYE":
			boolean known = calls.remove(req.get("Call-ID")) != null;
			out.send(reply(req, known ? 200 : 481, known ? "OK" : "Call Does Not Exist", from));
			return;
		case "CANCEL":
			out.send(reply(req, 200, "OK", from));
			return;
		case "OPTIONS": {
			String code = new org.a.d.a.b(req.uri).user;
			java.util.List<Accounts.Account> list = accounts.service(code == null ? "" : code);
			if (list.isEmpty()) {
				out.send(reply(req, 404, "Not Found", from));
				return;
			}
			e f = reply(req, 200, "OK", from);
			f.set("si", code);
			f.set("hd", "127.0.0.1:" + port());
			f.set("ft", transport);
			f.set("ptime", req.d("ptime") ? req.get("ptime") : "20");
			f.set("dbver", String.valueOf(list.size()));
			f.set("btype", "prepaid");
			if (list.contains(a = accounts.user(user(req.get("From")))))
				f.set("sig", a.media);
			out.send(f);
			return;
		}
		case "INFO":
			if ((a = accounts.user(user(req.get("From")))) == null) {
				out.send(reply(req, 404, "Not Found", from));
				return;
			}
			e b = reply(req, 200, "OK", from);
			b.set("balance", a.balance);
			out.send(b);
			return;
		default:
			out.send(reply(req, 405, "Method Not Allowed", from));
		}
	}

	/** SDP answer: the first offered audio payload type that is not telephone-event, at mediaHost:mediaPort. */
	String answer(String offer) {
		org.a.c.c audio;
		try {
			audio = new org.a.c.i(offer).a("audio");
		} catch (RuntimeException ex) {
			return null;
		}
		if (audio == null)
			return null;
		for (Object pt : audio.a.d()) {
			String map = null;
			for (org.a.c.a_2 x : audio.c)
				if (x.a.equals("rtpmap") && x.b.startsWith(pt + " "))
					map = x.b;
			if (map != null && map.contains("telephone-event"))
				continue;
			Vector<String> fmt = new Vector<String>();
			fmt.add(pt.toString());
			Vector<org.a.c.a_2> attrs = new Vector<org.a.c.a_2>();
			if (map != null)
				attrs.add(new org.a.c.a_2("rtpmap", map));
			attrs.add(new org.a.c.a_2("ptime", "20"));
			org.a.c.i sdp = new org.a.c.i("server@127.0.0.1", mediaHost);
			sdp.a(new org.a.c.c(new org.a.c.d("audio", mediaPort, "RTP/AVP", fmt), null, attrs));
			return sdp.toString();
		}
		return null;
	}
}
