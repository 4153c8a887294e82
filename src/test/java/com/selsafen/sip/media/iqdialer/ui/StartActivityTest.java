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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.Accounts;
import stubs.server.MediaRelay;
import stubs.server.SettingsServer;
import stubs.server.SipServer;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	private StartActivity start() {
		Context app = RuntimeEnvironment.getApplication();
		SipService service = Robolectric.buildService(SipService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app, SipService.class), service.onBind(new Intent(app, SipService.class)));
		StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private static void type(StartActivity a, String code, String user, String pass) {
		((EditText) a.findViewById(R.id.opTxt)).setText(code);
		((EditText) a.findViewById(R.id.username)).setText(user);
		((EditText) a.findViewById(R.id.password)).setText(pass);
	}

	private static String dialog() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	@Test
	public void formShowsFieldsAndEmptyFieldsGiveErrors() {
		StartActivity a = start();
		assertTrue(((TextView) a.findViewById(R.id.version)).getText().toString().startsWith("Version"));
		CheckBox show = a.findViewById(R.id.showpassword);
		show.setChecked(true);
		assertEquals(android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD, ((EditText) a.findViewById(R.id.password)).getInputType());
		((CheckBox) a.findViewById(R.id.autologin)).setChecked(true);
		type(a, "", "1001", "secret");
		a.submit(a.findViewById(R.id.opButton));
		assertEquals("Please enter Service Code !", dialog());
		type(a, "1234", "1001", "");
		a.submit(a.findViewById(R.id.opButton));
		assertEquals("All Fields Required !", dialog());
	}

	@Test
	public void goodLoginOpensMain() throws Exception {
		Accounts accounts = Accounts.load();
		MediaRelay relay = MediaRelay.start();
		SipServer sip = SipServer.start(accounts, "127.0.0.1", relay.port());
		SettingsServer settings = SettingsServer.start(accounts, "127.0.0.1:" + sip.port());
		try {
			RuntimeEnvironment.getApplication().getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE).edit()
					.putString("PREF_SM_DNS_URL", settings.url())
					.putString("PREF_SM_FETCH_OUT", "127.0.0.1:" + settings.port()).commit();
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS,
					android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.RECORD_AUDIO);
			StartActivity a = start();
			type(a, "1234", "1001", "secret");
			a.submit(a.findViewById(R.id.opButton));
			Intent next = null;
			for (int i = 0; i < 100 && next == null; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
				next = shadowOf(a).getNextStartedActivity();
				while (next != null && (next.getComponent() == null || !next.getComponent().getClassName().equals(MainActivity.class.getName())))
					next = shadowOf(a).getNextStartedActivity();
			}
			assertNotNull("MainActivity opened", next);
			assertEquals("8901234", a.getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE).getString("PREF_OPCODE", null));
		} finally {
			settings.stop();
			sip.stop();
			relay.stop();
		}
	}
}
