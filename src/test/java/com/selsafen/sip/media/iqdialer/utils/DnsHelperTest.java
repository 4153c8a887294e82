/*
 * Tests DnsHelper against a local SettingsServer loaded with one account row, which setUp points
 * to through the PREF_SM_DNS_URL preference. Lookups go through resolveViaDoh and through a UDP
 * datagram built by buildEncodedPacket. Each answer is expected to be a JSON array whose first
 * element is the server's host:port or "Invalid". A stored outbound host must round-trip through
 * formatEncodedBytes, parseByteArrayString and decodeIncoming.
 */
package com.selsafen.sip.media.iqdialer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Base64;

import stubs.server.Accounts;
import stubs.server.SettingsServer;

@RunWith(RobolectricTestRunner.class)
public class DnsHelperTest {
	SettingsServer server;
	Context ctx;

	@Before
	public void setUp() throws Exception {
		File csv = File.createTempFile("accounts", ".csv");
		// The first two fields of the row match the code and the second argument that the lookups
		// pass; a code that is not in the file, such as 8909999, is expected to give ["Invalid"].
		Files.write(csv.toPath(), "8901234,1001,secret,12.50\n".getBytes());
		server = SettingsServer.start(Accounts.load(csv), "127.0.0.1:5070");
		ctx = RuntimeEnvironment.getApplication();
		// commit() writes at once, so the URL is stored before any test calls DnsHelper; a test
		// that needs other URLs overwrites the same key.
		ctx.getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE).edit().putString("PREF_SM_DNS_URL", server.url()).commit();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void lookupOfServiceCodeGivesSipHostOrInvalid() throws Exception {
		String known = DnsHelper.resolveViaDoh(ctx, "8901234", "1001", 0);
		assertTrue(SipUtils.isValidJson(known));
		assertTrue(SipUtils.hostPortPattern.matcher(new JSONArray(known).getString(0)).matches());
		assertEquals("127.0.0.1:5070", new JSONArray(known).getString(0));
		assertEquals("Invalid", new JSONArray(DnsHelper.resolveViaDoh(ctx, "8909999", "1001", 0)).getString(0));
	}

	@Test
	public void unreachableUrlFallsToNextThenFails() {
		// Nothing is expected to listen on port 1, so the first URL fails and the answer must come
		// from the second; with that URL alone, the result is not JSON at all.
		ctx.getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE).edit()
				.putString("PREF_SM_DNS_URL", "http://127.0.0.1:1/dns-query," + server.url()).commit();
		assertEquals("[\"127.0.0.1:5070\"]", DnsHelper.resolveViaDoh(ctx, "8901234", "", 0));
		ctx.getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE).edit().putString("PREF_SM_DNS_URL", "http://127.0.0.1:1/dns-query").commit();
		assertFalse(SipUtils.isValidJson(DnsHelper.resolveViaDoh(ctx, "8901234", "", 0)));
	}

	@Test
	public void encodedPacketAnsweredOverUdp() throws Exception {
		// The last argument, 7, is expected back at byte index 1 of the reply; the 3000 ms timeout
		// makes a lost reply fail the test rather than block it.
		byte[] q = Base64.getUrlDecoder().decode(DnsHelper.buildEncodedPacket("8901234", ctx, DnsHelper.Stages.LIMIT - 1, 2, 7));
		try (DatagramSocket s = new DatagramSocket()) {
			s.setSoTimeout(3000);
			s.send(new DatagramPacket(q, q.length, new InetSocketAddress("127.0.0.1", server.port())));
			DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
			s.receive(p);
			assertEquals(7, p.getData()[1]);
			// The 1500-byte buffer can be longer than the reply, so it is cut to getLength()
			// before answerText reads it.
			assertEquals("[\"127.0.0.1:5070\"]", DnsHelper.answerText(java.util.Arrays.copyOf(p.getData(), p.getLength())));
		}
	}

	@Test
	public void storedOutboundHostRoundTripsAndPlainValueIsRejected() {
		String stored = DnsHelper.formatEncodedBytes("127.0.0.1:5070");
		assertEquals("127.0.0.1:5070", DnsHelper.decodeIncoming(DnsHelper.parseByteArrayString(stored), ctx));
		try {
			DnsHelper.parseByteArrayString("127.0.0.1:5070");
			// AssertionError is not an IllegalArgumentException, so it passes the catch below and
			// fails the test if the plain string is accepted.
			throw new AssertionError("plain value accepted");
		} catch (IllegalArgumentException expected) {
		}
	}
}
