/*
 * Points each TLS session class at a loopback socket that accepts a connection, counts it and
 * closes it after 100 ms, so no call can ever be set up. The first run checks that the session
 * stops after exactly its number of connection attempts and that no thread dies with an uncaught
 * exception. The second run stops a session after 250 ms and checks that it then makes fewer
 * attempts than that.
 */
package com.selsafen.sip.media.iqdialer.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selsafen.sip.media.iqdialer.call.net.SslAudioSession;
import com.selsafen.sip.media.iqdialer.sslcall.SslPlainAudioSession;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowAudioRecord;

/** The SSL sessions against a relay that closes every connection before the call is set up. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SslSessionSetupTest {
	@Parameters(name = "{0}")
	public static Iterable<Object[]> sessions() {
		// Five tries for each socket the session sets up: one call socket, or an origin and a terminating one.
		return Arrays.asList(new Object[][] { { SslAudioSession.class, 5 }, { SslPlainAudioSession.class, 10 } });
	}

	final Class<? extends RtpSession> type;
	final int tries;
	final AtomicInteger connections = new AtomicInteger();
	final List<Throwable> crashes = new CopyOnWriteArrayList<>();
	ServerSocket relay;

	public SslSessionSetupTest(Class<? extends RtpSession> type, int tries) {
		this.type = type;
		this.tries = tries;
	}

	@Before
	public void setUp() throws Exception {
		// Port 0 picks a free port; the socket is bound to loopback only, with a backlog of 50.
		relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			// Other failures are swallowed and accepting continues; the loop ends only when
			// accept() fails after tearDown has closed the socket. Daemon, so the thread cannot
			// keep the JVM alive.
			while (true)
				try (Socket s = relay.accept()) {
					connections.incrementAndGet();
					Thread.sleep(100);
				} catch (Exception e) {
					if (relay.isClosed())
						return;
				}
		});
		t.setDaemon(true);
		t.start();
		// The handler is set globally so exceptions on session threads land in crashes; tearDown
		// sets it back to null.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		MediaSessionTest.speak();
		RtpSession.defaultUri = "5551234@127.0.0.1";
	}

	@After
	public void tearDown() throws Exception {
		relay.close();
		Thread.setDefaultUncaughtExceptionHandler(null);
		ShadowAudioRecord.clearSource();
	}

	/** Waits (up to 15 s) until no connection has come for a second, and returns how many came. */
	private int settled() throws InterruptedException {
		// n starts at -1 so the first check always runs. Counts seen at checks of 0, 3, 5, 5 stop
		// at the fourth check after three 1 s sleeps; 15 rounds is the cap.
		for (int n = -1, i = 0; n != connections.get() && i < 15; i++) {
			n = connections.get();
			Thread.sleep(1000);
		}
		return connections.get();
	}

	@Test
	public void failedSetupEndsTheSessionAfterItsTriesAndStopEndsTheTries() throws Exception {
		RtpSession session = MediaSessionTest.open(type, relay.getLocalPort());
		session.startSession();
		assertEquals(tries, settled());
		session.stopSession();
		// Comparing the list's text puts any crash's message into the failure output.
		assertEquals("[]", crashes.toString());

		// The counter is shared by both runs, so it is cleared before the second session.
		connections.set(0);
		session = MediaSessionTest.open(type, relay.getLocalPort());
		session.startSession();
		Thread.sleep(250);
		session.stopSession();
		// A full count here would mean the attempts carried on after stopSession.
		assertTrue(settled() < tries);
	}
}
