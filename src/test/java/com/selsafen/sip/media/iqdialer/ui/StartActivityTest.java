/*
 * Runs the login form end to end against local servers started for each test. A media relay, a SIP
 * server that sends media to the relay's port, and a settings server that names the SIP server's
 * address all share the accounts from Accounts.load(). servers() writes the settings server's
 * address into the prefs, grants permissions, registers the contacts provider and binds SipService
 * to a real instance. stop() tears these down in reverse order. login types code, user and
 * password, presses the button, waits up to 10 s for a started activity and builds MainActivity
 * from that intent.
 */
package com.selsafen.sip.media.iqdialer.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.app.iqdialer.R;
import com.selsafen.sip.media.iqdialer.service.SipService;
import com.selsafen.sip.media.iqdialer.ui.generic.AppSettingsActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Accounts;
import stubs.server.MediaRelay;
import stubs.server.SettingsServer;
import stubs.server.SipServer;

/** Login against the stand-in operator servers on 127.0.0.1, named only through the app's prefs. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
	MediaRelay relay;
	SipServer sip;
	SettingsServer settings;
	SipService service;

	@Before
	public void servers() throws Exception {
		Accounts accounts = Accounts.load();
		relay = MediaRelay.start();
		// The SIP server is given the relay's port so call media goes to it.
		sip = SipServer.start(accounts, "127.0.0.1", relay.port());
		// The settings server hands out the SIP server as host:port.
		settings = SettingsServer.start(accounts, "127.0.0.1:" + sip.port());
		Context app = RuntimeEnvironment.getApplication();
		// Both prefs point the app's lookup and fetch at the settings server's address.
		app.getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE).edit().putString("PREF_SM_DNS_URL", settings.url())
				.putString("PREF_SM_FETCH_OUT", "127.0.0.1:" + settings.port()).commit();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS,
				android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.RECORD_AUDIO);
		Robolectric.setupContentProvider(MainActivityTest.Contacts.class, "com.android.contacts");
		service = Robolectric.setupService(SipService.class);
		// Binding returns this service instance's own binder, so the activity talks to the service
		// the test later destroys.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app, SipService.class), service.onBind(new Intent(app, SipService.class)));
	}

	@After
	public void stop() {
		// The service goes first, then the servers in reverse order of their start.
		service.onDestroy();
		settings.stop();
		sip.stop();
		relay.stop();
	}

	private static StartActivity start() {
		StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
		// Drains work posted during startup, such as a forward to MainActivity when a stored login
		// exists.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private static void type(StartActivity a, String code, String user, String pass) {
		((EditText) a.findViewById(R.id.opTxt)).setText(code);
		((EditText) a.findViewById(R.id.username)).setText(user);
		((EditText) a.findViewById(R.id.password)).setText(pass);
	}

	private static String dialog() {
		// Idles first so the dialog opened by the click is shown before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	/** Runs the main looper on a clock that keeps pace with the network threads, up to 10 s. */
	static boolean await(BooleanSupplier done) throws InterruptedException {
		// 100 rounds of 100 ms, about 10 s. idleFor advances the looper clock by the same 100 ms
		// as the real sleep, so timeouts on the main thread keep pace with the network threads.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		// Checked once more after the loop, so a change in the last round still counts.
		return done.getAsBoolean();
	}

	/** Submits the form and returns the MainActivity it opens, or null. */
	static MainActivity login(String code, String user, String pass) throws Exception {
		StartActivity a = start();
		type(a, code, user, pass);
		a.findViewById(R.id.opButton).performClick();
		// peek leaves the intent queued; login gives null if nothing starts within 10 s.
		if (!await(() -> shadowOf(a).peekNextStartedActivity() != null))
			return null;
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(a.isFinishing());
		// Built from the same intent so any extras it carries reach MainActivity.
		return Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	private static String status(MainActivity m) {
		return ((TextView) m.findViewById(R.id.statusTxt)).getText().toString();
	}

	@Test
	public void formShowsFieldsAndEmptyFieldsGiveErrors() {
		StartActivity a = start();
		assertTrue(((TextView) a.findViewById(R.id.version)).getText().toString().startsWith("Version"));
		CheckBox show = a.findViewById(R.id.showpassword);
		show.setChecked(true);
		assertEquals(android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD, ((EditText) a.findViewById(R.id.password)).getInputType());
		((CheckBox) a.findViewById(R.id.autologin)).setChecked(true);
		// An empty service code is reported by its own message even though the other fields are
		// filled.
		type(a, "", "1001", "secret");
		a.findViewById(R.id.opButton).performClick();
		assertEquals("Please enter Service Code !", dialog());
		// With a code present, a missing password gives the general message.
		type(a, "1234", "1001", "");
		a.findViewById(R.id.opButton).performClick();
		assertEquals("All Fields Required !", dialog());
	}

	@Test
	public void goodLoginOpensMainRegistersAndLogsInAutomaticallyNextTime() throws Exception {
		MainActivity m = login("1234", "1001", "secret");
		assertNotNull("MainActivity opened", m);
		// The typed service code 1234 ends up stored as 8901234.
		assertEquals("8901234", m.getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE).getString("PREF_OPCODE", null));
		// The balance arrives asynchronously, so it is awaited rather than read at once.
		assertTrue(await(() -> "$ 12.50".equals(((TextView) m.findViewById(R.id.balanceTxt)).getText().toString())));
		assertFalse(AppSettingsActivity.registrationFailed);
		assertEquals("Registered", status(m));

		// A second start with the saved login forwards straight to MainActivity and finishes
		// itself.
		StartActivity again = start();
		assertTrue(again.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wrongPasswordIsNotRegistered() throws Exception {
		MainActivity m = login("1234", "1001", "wrong");
		assertNotNull(m);
		// The SIP server's refusal shows up in the status text as 403 and marks registration
		// failed.
		assertTrue(await(() -> status(m).contains("403")));
		assertTrue(AppSettingsActivity.registrationFailed);
	}

	@Test
	public void failedLookupBeforeTheServiceIsBoundEndsTheWait() throws Exception {
		// With the settings server down the lookup fails. The service is made unbindable so the
		// failure comes before any bind completes.
		settings.stop();
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(app, SipService.class));
		StartActivity a = start();
		type(a, "1234", "1001", "secret");
		a.findViewById(R.id.opButton).performClick();
		assertTrue(await(() -> "service not reachable !".equals(ShadowToast.getTextOfLatestToast())));
		// The failure must also close the progress dialog.
		assertFalse(a.progressDialog.isShowing());
	}

	@Test
	public void unknownServiceCodeIsNotFound() throws Exception {
		// An unknown code starts no activity, so login returns null after waiting.
		assertNull(login("5555", "1001", "secret"));
		assertEquals("Opcode Not Found !", ShadowToast.getTextOfLatestToast());
	}
}
