/*
 * Exercises the SIP classes directly against a local SipServer and MediaRelay started once for the
 * class. Each callback becomes one text line in a queue, and next() reads lines until one has the
 * wanted prefix, so the assertions compare whole lines of codes, status and balance. setUp resets
 * the shared CallConfig singleton before every test, because one test changes its mediaConfig.
 */
package com.selsafen.sip.media.iqdialer.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.selsafen.sip.media.iqdialer.service.CallConfig;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.Accounts;
import stubs.server.MediaRelay;
import stubs.server.SipServer;

/** Registration, a call, and the balance and fetch queries against the stand-in operator SIP server. */
@RunWith(RobolectricTestRunner.class)
public class SipStackTest {
	static MediaRelay relay;
	static SipServer server;
	final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	final Context ctx = RuntimeEnvironment.getApplication();

	final SipCallBack callback = new SipCallBack() {
		public void registrationCallback(int code, String status, String balance) { events.add("reg " + code + " " + status + " " + balance); }

		public void callStatusCallback(int code, int code2, String status) { events.add("call " + code + " " + code2 + " " + status); }

		public void udpFetchCallback(int code, String si, String nr, String ft, String ptime, String dbver, String btype) {
			events.add("fetch " + code + " " + si + " " + nr + " " + ft + " " + ptime + " " + dbver + " " + btype);
		}

		public void udpSmOutCallback(int code, String status) {}

		public void udpBalanceCallback(int code, String balance) { events.add("balance " + code + " " + balance); }
	};

	@BeforeClass
	public static void startServers() throws Exception {
		relay = MediaRelay.start();
		server = SipServer.start(Accounts.load(), "127.0.0.1", relay.port());
	}

	@AfterClass
	public static void stopServers() {
		server.stop();
		relay.stop();
	}

	@Before
	public void setUp() {
		CallConfig c = CallConfig.getInstance();
		c.transportMode = "udp";
		// A five-field media config; the third test swaps in a three-field one.
		c.mediaConfig = "udp:001:ccxxx:16:151";
		c.simOpCode = "na";
	}

	/**
	 * Each poll waits up to 10 s, and lines without the prefix are discarded for good; "none"
	 * comes back when the queue stays empty that long, so a failed assertion shows a readable
	 * value.
	 */
	String next(String prefix) throws InterruptedException {
		for (String e; (e = events.poll(10, TimeUnit.SECONDS)) != null;)
			if (e.startsWith(prefix))
				return e;
		return "none";
	}

	String register(String password) throws InterruptedException {
		return register(password, "127.0.0.1:" + server.port());
	}

	String register(String password, String address) throws InterruptedException {
		// The result is the first reg line after reg.dialog.b(); the registration is then
		// unregistered and closed, so the next register() starts afresh.
		SipRegistration reg = new SipRegistration("1001", password, "voip.example", address, "login",
				"s", callback, "t", ctx);
		reg.dialog.b();
		String result = next("reg ");
		reg.unregister();
		reg.close();
		return result;
	}

	@Test
	public void registrationReportsBalanceOrRefusal() throws Exception {
		assertEquals("reg 3010 200 OK $ 12.50", register("secret"));
		// A refusal carries no balance, so the line ends with a space after Forbidden.
		assertEquals("reg 3011 403 Forbidden ", register("wrong"));
	}

	@Test
	public void callConnectsAndHangsUp() throws Exception {
		SipCall call = new SipCall("1001", "secret", "voip.example", "127.0.0.1:" + server.port(), "5", callback, ctx);
		call.dial("5551234");
		assertEquals("call 3027 3015 Connected", next("call 3027 3015"));
		assertTrue(call.isActive());
		assertFalse(server.calls.isEmpty());
		call.hangUp();
		assertFalse(call.isActive());
		// The server may still hold the call just after hangUp, so this polls up to 50 × 100 ms =
		// 5 s for its list to empty.
		for (int i = 0; i < 50 && !server.calls.isEmpty(); i++)
			Thread.sleep(100);
		assertTrue(server.calls.isEmpty());
	}

	@Test
	public void threeFieldMediaConfigAndSpacedServerAddressStillRegisterAndCall() throws Exception {
		CallConfig.getInstance().mediaConfig = "udp:001:ccxxx";
		// Spaces around the host and port in the server address still lead to a registration.
		assertEquals("reg 3010 200 OK $ 12.50", register("secret", " 127.0.0.1: " + server.port() + " "));
		SipCall call = new SipCall("1001", "secret", "voip.example", "127.0.0.1:" + server.port(), "5", callback, ctx);
		call.dial("5551234");
		assertEquals("call 3027 3015 Connected", next("call 3027 3015"));
		call.hangUp();
	}

	@Test
	public void balanceQuery() throws Exception {
		UdpBalanceListener l = new UdpBalanceListener(callback);
		l.sipStack.a(new org.a.d.a.b("127.0.0.1:" + server.port()));
		new org.a.d.h.h(l.sipStack, org.a.d.f.f.a(l.sipStack, "INFO", new org.a.d.a.b("voip.example"),
				new org.a.d.a.a_2("1001@voip.example")), l).a();
		// The balance reply has status 4000 and an amount with four decimals.
		assertEquals("balance 4000 $ 12.5000", next("balance "));
	}

	@Test
	public void fetchQuery() throws Exception {
		UdpFetchListener l = new UdpFetchListener(callback);
		l.sipStack.a(new org.a.d.a.b("127.0.0.1:" + server.port()));
		new org.a.d.h.h(l.sipStack, org.a.d.f.f.a(l.sipStack, "OPTIONS", new org.a.d.a.b("8901234", "voip.example"),
				new org.a.d.a.a_2("1001@voip.example")), l).a();
		// The fetch reply carries the queried number, the server's own address and the remaining
		// fields, ending in prepaid.
		assertEquals("fetch 3000 8901234 127.0.0.1:" + server.port() + " tcp 20 4 prepaid", next("fetch "));
	}
}
