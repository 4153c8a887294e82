/*
 * Drives SipService through the RemoteDialer wrapped around its onBind binder, against one SIP
 * server and media relay shared by the whole class. Results come back as ACTION_LOGIN and
 * ACTION_CALL broadcasts, which a receiver queues and next() filters by action and Signal_type.
 * Each test gets the user name 1001 and a freshly created service. The tests that register end
 * with dialer.reset().
 */
package com.selsafen.sip.media.iqdialer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.remote.aidl.RemoteDialer;
import com.selsafen.sip.media.iqdialer.utils.AppConstants;
import com.selsafen.sip.media.iqdialer.utils.DnsHelper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.Accounts;
import stubs.server.MediaRelay;
import stubs.server.SettingsServer;
import stubs.server.SipServer;

/** The bound service against the stand-in servers: settings fetch, registration, a call, the DNS fetch. */
@RunWith(RobolectricTestRunner.class)
public class SipServiceTest {
	static MediaRelay relay;
	static SipServer server;
	static String host;
	/**
	 * Filled by the receiver; JUnit builds a new instance, and so a new queue, for every test.
	 */
	final BlockingQueue<Intent> got = new LinkedBlockingQueue<Intent>();
	RemoteDialer dialer;

	@BeforeClass
	public static void startServers() throws Exception {
		relay = MediaRelay.start();
		server = SipServer.start(Accounts.load(), "127.0.0.1", relay.port());
		// This host:port serves as the SIP address the settings reply must contain and as the
		// server arguments of register().
		host = "127.0.0.1:" + server.port();
	}

	@AfterClass
	public static void stopServers() {
		server.stop();
		relay.stop();
	}

	@Before
	public void setUp() {
		Context app = RuntimeEnvironment.getApplication();
		IntentFilter f = new IntentFilter(SipService.ACTION_LOGIN);
		f.addAction(SipService.ACTION_CALL);
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) { got.add(i); }
		}, f, Context.RECEIVER_NOT_EXPORTED);
		app.getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE).edit().putString("PREF_USER_NAME", "1001").commit();
		SipService s = Robolectric.buildService(SipService.class).create().get();
		dialer = RemoteDialer.RemoteDialerStub.asInterface(s.onBind(new Intent()));
	}

	Intent next(String action, int type) throws InterruptedException {
		// Each round idles the main looper so posted broadcasts reach the receiver, then waits up
		// to 100 ms. Intents with another action or signal type are dropped, not requeued, so a
		// later call cannot see them. After 15 s the method fails.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent i = got.poll(100, TimeUnit.MILLISECONDS);
			if (i != null && i.getAction().equals(action) && i.getIntExtra("Signal_type", -1) == type)
				return i;
		}
		throw new AssertionError("no broadcast " + action + " " + type);
	}

	void register(String password) throws Exception {
		// Both server arguments get the same host.
		dialer.register("1001", password, "8901234", "", host, host, "5", "udp", "wifi");
	}

	@Test
	public void loginFetchesSettingsThenRegistersOrIsRefused() throws Exception {
		dialer.setAccount(host, "8901234");
		Intent fetched = next(SipService.ACTION_LOGIN, AppConstants.bslSig);
		// Status 3000 arrives with the settings JSON; the second account number yields 3001 with
		// no settings.
		assertEquals(3000, fetched.getIntExtra("sig_status", -1));
		JSONObject settings = new JSONObject(fetched.getStringExtra("udpresponse"));
		assertEquals(host, settings.getString("sip"));
		assertEquals("prepaid", settings.getString("balSetup"));
		dialer.setAccount(host, "8909999");
		assertEquals(3001, next(SipService.ACTION_LOGIN, AppConstants.bslSig).getIntExtra("sig_status", -1));

		register("secret");
		Intent ok = next(SipService.ACTION_LOGIN, AppConstants.serviceSignalType);
		// A registration with the right password gives status 3010 with the balance text; the
		// wrong password gives 3011.
		assertEquals(3010, ok.getIntExtra("sig_status", -1));
		assertEquals("$ 12.50", ok.getStringExtra("balance"));
		register("wrong");
		assertEquals(3011, next(SipService.ACTION_LOGIN, AppConstants.serviceSignalType).getIntExtra("sig_status", -1));
		dialer.reset();
	}

	@Test
	public void callConnectsHangsUpAndRefreshesBalance() throws Exception {
		register("secret");
		next(SipService.ACTION_LOGIN, AppConstants.serviceSignalType);
		dialer.makeCall("5551234");
		Intent call = next(SipService.ACTION_CALL, AppConstants.callSignalType);
		// Call progress arrives as several broadcasts of the same type; statuses before 3015 are
		// skipped.
		while (call.getIntExtra("sig_status", -1) != 3015)
			call = next(SipService.ACTION_CALL, AppConstants.callSignalType);
		assertEquals("Connected", call.getStringExtra("sig_reason"));
		assertTrue(dialer.isInCall());
		dialer.hangup();
		assertFalse(dialer.isInCall());
		// After the hangup a balance refresh comes as a login broadcast with status 4000; the
		// amount has four decimals, unlike the two in the registration reply.
		Intent balance = next(SipService.ACTION_LOGIN, AppConstants.serviceSignalType);
		assertEquals(4000, balance.getIntExtra("sig_status", -1));
		assertEquals("$ 12.5000", balance.getStringExtra("balance"));
		dialer.reset();
	}

	@Test
	public void dnsFetchReportsAddressOrUnreachable() throws Exception {
		SettingsServer settings = SettingsServer.start(Accounts.load(), host);
		String packet = DnsHelper.buildEncodedPacket("8901234", RuntimeEnvironment.getApplication(), 1, 2, 1);
		dialer.sendFetch("127.0.0.1:" + settings.port(), packet);
		// One sendFetch answers on both channels, the SIP address coming as a login broadcast and
		// again as a call broadcast; once the settings server is stopped, a lookup on the same
		// port reports the unreachable text.
		assertEquals(host, next(SipService.ACTION_LOGIN, AppConstants.sipDnsSig).getStringExtra("udpresponse"));
		assertEquals(host, next(SipService.ACTION_CALL, AppConstants.callDnsSig).getStringExtra("sig_reason"));
		settings.stop();
		dialer.sendLookup("127.0.0.1:" + settings.port(), packet);
		assertEquals("service not reachable !", next(SipService.ACTION_LOGIN, AppConstants.sipDnsSig).getStringExtra("udpresponse"));
	}
}
