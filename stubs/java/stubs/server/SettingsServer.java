// Stands in for the operator's DoH/settings lookup server: on 127.0.0.1 only, it answers the TXT query of a service code
// (DoH GET ?dns=<base64url query> over plain HTTP, or the same query as a raw UDP datagram on the same port) with the
// JSON text the app parses: ["<sip host:port>"] for a known service code, ["Invalid"] for an unknown one.
package stubs.server;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class SettingsServer {
	private final Accounts accounts;
	private final String sipHostPort;
	private HttpServer http;
	private DatagramSocket udp;

	private SettingsServer(Accounts accounts, String sipHostPort) {
		this.accounts = accounts;
		this.sipHostPort = sipHostPort;
	}

	public static SettingsServer start(Accounts accounts, String sipHostPort) throws java.io.IOException {
		SettingsServer s = new SettingsServer(accounts, sipHostPort);
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		s.http = HttpServer.create(new InetSocketAddress(lo, 0), 0);
		s.http.createContext("/", ex -> {
			byte[] body;
			int code = 200;
			try {
				String q = ex.getRequestURI().getRawQuery();
				String dns = null;
				for (String kv : q == null ? new String[0] : q.split("&"))
					if (kv.startsWith("dns="))
						dns = kv.substring(4);
				body = s.answer(Base64.getUrlDecoder().decode(dns));
			} catch (Exception e) {
				body = new byte[0];
				code = 400;
			}
			ex.getResponseHeaders().set("Content-Type", "application/dns-message");
			ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		s.http.start();
		s.udp = new DatagramSocket(new InetSocketAddress(lo, s.port()));
		Thread t = new Thread(() -> {
			byte[] buf = new byte[1500];
			while (!s.udp.isClosed()) {
				try {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					s.udp.receive(p);
					byte[] q = java.util.Arrays.copyOf(p.getData(), p.getLength());
					byte[] a = s.answer(q);
					s.udp.send(new DatagramPacket(a, a.length, p.getSocketAddress()));
				} catch (Exception e) {
				}
			}
		}, "settings-udp");
		t.setDaemon(true);
		t.start();
		return s;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** The value for the app's PREF_SM_DNS_URL pref. */
	public String url() {
		return "http://127.0.0.1:" + port() + "/dns-query";
	}

	public void stop() {
		http.stop(0);
		udp.close();
	}

	/** The DNS answer to a TXT query: the last label of the name is the service code. */
	byte[] answer(byte[] q) {
		int p = 12;
		String code = "";
		while (q[p] != 0) {
			code = new String(q, p + 1, q[p] & 0xff, StandardCharsets.UTF_8);
			p += 1 + (q[p] & 0xff);
		}
		int qEnd = p + 5;
		String text = accounts.service(code).isEmpty() ? "[\"Invalid\"]" : "[\"" + sipHostPort + "\"]";
		byte[] t = text.getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream r = new ByteArrayOutputStream();
		r.write(q, 0, 2);
		r.write(0x81);
		r.write(0x80);
		r.write(new byte[] { 0, 1, 0, 1, 0, 0, 0, 0 }, 0, 8);
		r.write(q, 12, qEnd - 12);
		int rdLen = t.length + (t.length + 254) / 255;
		r.write(new byte[] { (byte) 0xc0, 12, 0, 16, 0, 1, 0, 0, 0, 60, (byte) (rdLen >> 8), (byte) rdLen }, 0, 12);
		for (int k = 0; k < t.length; k += 255) {
			int n = Math.min(255, t.length - k);
			r.write(n);
			r.write(t, k, n);
		}
		return r.toByteArray();
	}
}
