/*
 * Sends every UDP datagram and every TCP byte after the greeting back over the connection it
 * arrived on, so one call leg hears its own media and two sessions are never joined; a real media
 * relay forwards each party's media to the other party instead of echoing it. start binds both
 * sockets to one loopback port and runs the loops on daemon threads. TLS connections are piped
 * through a second loopback socket with a key pair made at start; trustCertificate must run before
 * a client connects for that client's default TLS setup to accept it.
 */
package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the operator's media relays, on 127.0.0.1 only: one port number on UDP and TCP,
 * echoing each session's media back to it. UDP datagrams go back to their sender; a TCP connection
 * may start with TLS (self-signed key made at start), then either an HTTP request (answered with a
 * chunked 200 response) or a 64-byte call hello (answered "success"), after which its bytes are echoed.
 */
public final class MediaRelay {
	final DatagramSocket udp;
	final ServerSocket tcp;
	final AtomicLong echoed = new AtomicLong();
	X509Certificate certificate;
	/** TLS connections are piped here, whose accepted sockets do the handshake. */
	final ServerSocket tlsInner;
	volatile boolean running = true;

	private MediaRelay(DatagramSocket udp, ServerSocket tcp) throws Exception {
		this.udp = udp;
		this.tcp = tcp;
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair keys = gen.generateKeyPair();
		certificate = selfSigned(keys);
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setKeyEntry("relay", keys.getPrivate(), new char[0], new Certificate[] { certificate });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, new char[0]);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		tlsInner = tls.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
	}

	public static MediaRelay start() {
		for (int tries = 0; tries < 20; tries++) {
			try {
				DatagramSocket udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
				ServerSocket tcp;
				try {
					tcp = new ServerSocket(udp.getLocalPort(), 50, InetAddress.getLoopbackAddress());
				} catch (IOException taken) {
					udp.close();
					continue;
				}
				final MediaRelay relay = new MediaRelay(udp, tcp);
				daemon(new Runnable() {
					public void run() {
						relay.udpLoop();
					}
				});
				daemon(new Runnable() {
					public void run() {
						relay.acceptLoop(relay.tcp);
					}
				});
				daemon(new Runnable() {
					public void run() {
						relay.acceptLoop(relay.tlsInner);
					}
				});
				return relay;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalStateException("no free port");
	}

	public int port() {
		return udp.getLocalPort();
	}

	/** Media packets (UDP datagrams, TCP reads) sent back so far. */
	public long echoed() {
		return echoed.get();
	}

	/**
	 * Puts the relay's self-signed certificate in a trust store file and names it in the JVM's
	 * javax.net.ssl.trustStore properties, so the JDK's default trust managers accept the relay.
	 */
	public void trustCertificate() throws Exception {
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("relay", certificate);
		File store = File.createTempFile("relay", ".p12");
		store.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(store)) {
			trust.store(out, "relay".toCharArray());
		}
		System.setProperty("javax.net.ssl.trustStore", store.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "relay");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
	}

	public void stop() {
		running = false;
		udp.close();
		try {
			tcp.close();
			tlsInner.close();
		} catch (IOException e) {
		}
	}

	void udpLoop() {
		byte[] buf = new byte[4096];
		while (running) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				udp.receive(p);
				udp.send(new DatagramPacket(buf, p.getLength(), p.getSocketAddress()));
				echoed.incrementAndGet();
			} catch (IOException e) {
				if (udp.isClosed())
					return;
			}
		}
	}

	void acceptLoop(ServerSocket server) {
		while (running) {
			try {
				final Socket s = server.accept();
				daemon(new Runnable() {
					public void run() {
						serve(s);
					}
				});
			} catch (IOException e) {
				return;
			}
		}
	}

	void serve(Socket s) {
		try {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			int first = in.read();
			if (first == 0x16) {
				Socket inner = new Socket(InetAddress.getLoopbackAddress(), tlsInner.getLocalPort());
				inner.getOutputStream().write(first);
				pipe(inner.getInputStream(), out);
				pipe(in, inner.getOutputStream());
				return;
			}
			if (first < 0)
				return;
			if (first >= 'A' && first <= 'Z') {
				StringBuilder line = new StringBuilder();
				int c;
				while ((c = in.read()) != -1 && !(c == '\n' && line.toString().endsWith("\r\n\r")))
					line.append((char) c);
				out.write("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nTransfer-Encoding: chunked\r\n\r\n".getBytes());
			} else {
				new DataInputStream(in).readFully(new byte[63]);
				out.write("success".getBytes());
			}
			out.flush();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
				out.flush();
				echoed.incrementAndGet();
			}
		} catch (IOException e) {
		}
		try {
			s.close();
		} catch (IOException e) {
		}
	}

	static void pipe(final InputStream in, final OutputStream out) {
		daemon(new Runnable() {
			public void run() {
				byte[] buf = new byte[4096];
				int n;
				try {
					while ((n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
						out.flush();
					}
					out.close();
				} catch (IOException e) {
				}
			}
		});
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r, "media-relay");
		t.setDaemon(true);
		t.start();
	}

	/** A minimal X.509 v3 certificate for CN=127.0.0.1, with that IP address as its subject alternative name, signed by its own key. */
	static X509Certificate selfSigned(KeyPair keys) throws Exception {
		byte[] alg = der(0x30, der(0x06, new byte[] { 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 1, 1, 0x0b }), new byte[] { 5, 0 });
		byte[] name = der(0x30, der(0x31, der(0x30, der(0x06, new byte[] { 0x55, 4, 3 }), der(0x0c, "127.0.0.1".getBytes()))));
		SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		long now = System.currentTimeMillis();
		byte[] validity = der(0x30, der(0x17, f.format(new Date(now - 86400000L)).getBytes()),
				der(0x17, f.format(new Date(now + 30 * 86400000L)).getBytes()));
		byte[] altName = der(0xa3, der(0x30, der(0x30, der(0x06, new byte[] { 0x55, 0x1d, 0x11 }),
				der(0x04, der(0x30, der(0x87, new byte[] { 127, 0, 0, 1 }))))));
		byte[] tbs = der(0x30, der(0xa0, der(2, new byte[] { 2 })), der(2, new byte[] { 1 }), alg, name, validity, name,
				keys.getPublic().getEncoded(), altName);
		Signature sig = Signature.getInstance("SHA256withRSA");
		sig.initSign(keys.getPrivate());
		sig.update(tbs);
		byte[] cert = der(0x30, tbs, alg, der(3, new byte[] { 0 }, sig.sign()));
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert));
	}

	static byte[] der(int tag, byte[]... parts) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] p : parts)
			body.write(p, 0, p.length);
		int n = body.size();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		if (n >= 256) {
			out.write(0x82);
			out.write(n >> 8);
		} else if (n >= 128)
			out.write(0x81);
		out.write(n);
		out.write(body.toByteArray(), 0, n);
		return out.toByteArray();
	}
}
