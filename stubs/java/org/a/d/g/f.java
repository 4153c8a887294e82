// Stand-in for the app's SIP/SDP stack (not served under this name): the SIP provider on one local port and transport.
package org.a.d.g;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLSocketFactory;

import org.a.d.f.e;

public class f {
	public final String ip;
	public int port;
	public String transport = "udp";
	String proxyHost = "127.0.0.1";
	int proxyPort = 5060;
	DatagramSocket udp;
	Socket sock;
	OutputStream out;
	volatile boolean halted;
	/** Client transactions by Via branch. */
	public final Map<String, org.a.d.h.h> transactions = new ConcurrentHashMap<String, org.a.d.h.h>();
	/** Call sessions by Call-ID, for requests from the server. */
	public final Map<String, org.a.d.c.e> calls = new ConcurrentHashMap<String, org.a.d.c.e>();

	public f(String localIp, int port, String[] protocols) {
		this(localIp, port);
		c(protocols[0]);
	}

	public f(String localIp, int port) {
		this.ip = localIp == null || localIp.isEmpty() ? "127.0.0.1" : localIp;
		this.port = port;
	}

	/** Sets the transport: udp, tcp or tls. */
	public void c(String protocol) { transport = protocol.toLowerCase(); }

	/** Sets the outbound proxy every request is sent to. */
	public void a(org.a.d.a.b proxy) {
		proxyHost = proxy.host;
		proxyPort = proxy.port > 0 ? proxy.port : transport.equals("tls") ? 5061 : 5060;
	}

	/** Halts the provider: closes its sockets. */
	public synchronized void a() {
		halted = true;
		try {
			if (udp != null)
				udp.close();
			if (sock != null)
				sock.close();
		} catch (IOException ex) {
		}
	}

	/** A new Call-ID at host. */
	public String b(String host) { return Long.toHexString(java.util.concurrent.ThreadLocalRandom.current().nextLong() & Long.MAX_VALUE) + "@" + host; }

	public boolean reliable() { return !transport.equals("udp"); }

	public String via(String branch) {
		return "SIP/2.0/" + transport.toUpperCase() + " " + ip + ":" + port + ";branch=" + branch + ";rport";
	}

	public String contact(String user) {
		return "<sip:" + (user == null ? "" : user + "@") + ip + ":" + port + ";transport=" + transport + ">";
	}

	public synchronized void send(e msg) throws IOException {
		b();
		byte[] data = msg.bytes();
		if (udp != null)
			udp.send(new DatagramPacket(data, data.length, InetAddress.getByName(proxyHost), proxyPort));
		else {
			out.write(data);
			out.flush();
		}
	}

	/** Opens the socket (UDP bound to the local address and port; TCP/TLS connected from it to the proxy). */
	public synchronized void b() throws IOException {
		if (halted)
			throw new IOException("provider halted");
		if (transport.equals("udp")) {
			if (udp == null) {
				udp = bind();
				port = udp.getLocalPort();
				final DatagramSocket s = udp;
				start(() -> {
					byte[] buf = new byte[65535];
					while (!s.isClosed()) {
						DatagramPacket p = new DatagramPacket(buf, buf.length);
						s.receive(p);
						dispatch(e.parse(new String(p.getData(), 0, p.getLength(), "UTF-8")));
					}
				});
			}
		} else if (sock == null || sock.isClosed()) {
			Socket s = transport.equals("tls") ? SSLSocketFactory.getDefault().createSocket() : new Socket();
			s.setReuseAddress(true);
			try {
				s.bind(new InetSocketAddress(ip, port));
			} catch (IOException ex) {
				s.bind(new InetSocketAddress(ip, 0));
			}
			s.connect(new InetSocketAddress(proxyHost, proxyPort), 10000);
			port = s.getLocalPort();
			sock = s;
			out = s.getOutputStream();
			final InputStream in = s.getInputStream();
			start(() -> {
				for (e m; (m = e.read(in)) != null;)
					dispatch(m);
			});
		}
	}

	DatagramSocket bind() throws IOException {
		try {
			return new DatagramSocket(new InetSocketAddress(ip, port));
		} catch (IOException ex) {
			return new DatagramSocket(new InetSocketAddress(ip, 0));
		}
	}

	interface Loop {
		void run() throws Exception;
	}

	void start(final Loop loop) {
		Thread t = new Thread(() -> {
			try {
				loop.run();
			} catch (Exception ex) {
			}
		}, "sip-" + port);
		t.setDaemon(true);
		t.start();
	}

	void dispatch(e msg) throws IOException {
		if (!msg.isRequest()) {
			org.a.d.h.h t = msg.v() == null ? null : transactions.get(msg.v().a("branch"));
			if (t != null && msg.d("CSeq") && msg.cseqMethod().equals(t.request.method))
				t.response(msg);
			return;
		}
		org.a.d.c.e call = calls.get(msg.get("Call-ID"));
		if (call != null)
			call.request(msg);
		else if (!msg.method.equals("ACK"))
			send(msg.reply(481, "Call/Transaction Does Not Exist"));
	}
}
