/*
 * Runs calls end to end through the UI. StartActivityTest's login leads to MainActivity, whose
 * dial pad places the call, and the CallLandingActivity is built from the intent MainActivity
 * started. Server setup and teardown go through a StartActivityTest instance, so both classes use
 * the same servers and helpers. The first test covers connecting, the in-call buttons, hanging up,
 * the balance refresh and the call log. The second checks that the account's media config decides
 * which RtpSession class the call gets. Asynchronous state is checked with await().
 */
package com.selsafen.sip.media.iqdialer.ui;

import static com.selsafen.sip.media.iqdialer.ui.StartActivityTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.app.iqdialer.R;
import com.selsafen.sip.media.iqdialer.call.RtpSession;
import com.selsafen.sip.media.iqdialer.call.http.HttpAudioStream;
import com.selsafen.sip.media.iqdialer.db.CallLogHelper;
import com.selsafen.sip.media.iqdialer.receive.UdpAudioChannel;
import com.selsafen.sip.media.iqdialer.service.SipService;
import com.selsafen.sip.media.iqdialer.sip.SipCall;
import com.selsafen.sip.media.iqdialer.ui.generic.AppSettingsActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

/** A call from the dial pad after a real login, against the stand-in servers (see StartActivityTest). */
@RunWith(RobolectricTestRunner.class)
public class CallLandingActivityTest {
	final StartActivityTest env = new StartActivityTest();

	@Before
	public void servers() throws Exception {
		env.servers();
	}

	@After
	public void stop() {
		env.stop();
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	private static int image(CallLandingActivity c, int id) {
		// The shadow records which drawable resource the image came from, so button state is
		// compared by resource id.
		return shadowOf(((ImageButton) c.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Dials the number on the main screen's dial pad and opens the call screen it starts. */
	private static ActivityController<CallLandingActivity> dial(MainActivity main, String number) {
		int[] keys = {R.id.num_zero, R.id.num_one, R.id.num_two, R.id.num_three, R.id.num_four, R.id.num_five, R.id.num_six,
				R.id.num_seven, R.id.num_eight, R.id.num_nine};
		for (char d : number.toCharArray())
			main.findViewById(keys[d - '0']).performClick();
		main.findViewById(R.id.phone_dial).performClick();
		// Robolectric does not launch started activities, so the intent the dial button started is
		// taken and built here.
		return Robolectric.buildActivity(CallLandingActivity.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	/** The media session of the service's current call, once the call has started it. */
	private RtpSession session() throws Exception {
		// The current call is read from SipService's private field call by reflection. A null call
		// or a reflection failure throws inside the lambda, which then returns false, so await
		// keeps waiting until the mediaStream exists.
		Field call = SipService.class.getDeclaredField("call");
		call.setAccessible(true);
		assertTrue(await(() -> { try { return ((SipCall) call.get(env.service)).mediaStream != null; } catch (Exception e) { return false; } }));
		return ((SipCall) call.get(env.service)).mediaStream;
	}

	private static void endCall(CallLandingActivity c) {
		ArrayList<View> end = new ArrayList<>();
		// The end button is found by its content description, so changing that text breaks the
		// lookup.
		c.getWindow().getDecorView().findViewsWithText(end, "End call", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		end.get(0).performClick();
	}

	@Test
	public void callConnectsTogglesHangsUpLogsAndRefreshesBalance() throws Exception {
		MainActivity main = StartActivityTest.login("1234", "1001", "secret");
		assertTrue(await(() -> "$ 12.50".equals(text(main.findViewById(R.id.balanceTxt)))));

		ActivityController<CallLandingActivity> controller = dial(main, "5550003");
		CallLandingActivity c = controller.get();
		// The latest wake lock is held while the call screen is open and must be released once it
		// is destroyed.
		PowerManager.WakeLock screenOn = ShadowPowerManager.getLatestWakeLock();
		assertTrue(screenOn.isHeld());
		assertFalse(c.isFinishing());
		assertEquals("Bob", text(c.findViewById(R.id.caller_name)));
		assertTrue(await(() -> "Call Connected".equals(text(c.findViewById(R.id.call_status)))));
		assertTrue(AppSettingsActivity.networkClient.isInCall());
		assertTrue(await(() -> env.relay.echoed() > 0));
		// Account 1001 gets the UDP channel; account 1003 in the second test gets the HTTP stream.
		assertEquals(UdpAudioChannel.class, session().getClass());
		// Robolectric leaves the new window's visibility GONE; the Chronometer only ticks in a visible window.
		c.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
		assertTrue(await(() -> !"00:00".equals(text(c.findViewById(R.id.call_Timer)))));

		AudioManager audio = c.getSystemService(AudioManager.class);
		c.findViewById(R.id.call_mute).performClick();
		assertEquals(R.drawable.ic_mic_disable, image(c, R.id.call_mute));
		assertTrue(audio.isMicrophoneMute());
		c.findViewById(R.id.call_mute).performClick();
		assertEquals(R.drawable.ic_mic, image(c, R.id.call_mute));
		assertFalse(audio.isMicrophoneMute());

		c.findViewById(R.id.call_loud).performClick();
		assertEquals(R.drawable.ic_speaker, image(c, R.id.call_loud));
		assertTrue(audio.isSpeakerphoneOn());

		c.findViewById(R.id.call_bluetooth).performClick();
		assertEquals(R.drawable.ic_bluetooth, image(c, R.id.call_bluetooth));
		// The first click alone leaves the off icon; only after SCO is reported on does the next
		// click show the on icon.
		audio.setBluetoothScoOn(true);
		c.findViewById(R.id.call_bluetooth).performClick();
		assertEquals(R.drawable.ic_bluetooth_on, image(c, R.id.call_bluetooth));

		c.findViewById(R.id.call_keypad).performClick();
		assertEquals(R.drawable.ic_keypad_on, image(c, R.id.call_keypad));
		assertEquals(View.VISIBLE, c.findViewById(R.id.Num_layout).getVisibility());
		c.findViewById(R.id.num_five).performClick();
		// A key pressed while the in-call keypad is open shows up in dailedNumber.
		assertEquals("5", text(c.findViewById(R.id.dailedNumber)));

		// The balance fetched after the call arrives before the call screen closes, and stays.
		endCall(c);
		assertTrue(c.isFinishing());
		// Ending the call turns the speaker back off.
		assertFalse(audio.isSpeakerphoneOn());
		assertTrue(await(() -> "$ 12.5000".equals(text(main.findViewById(R.id.balanceTxt)))));
		controller.pause().stop().destroy();
		// Idling after destroy runs any pending main-thread work; the balance must still read the
		// post-call value afterwards.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("$ 12.5000", text(main.findViewById(R.id.balanceTxt)));
		assertFalse(screenOn.isHeld());
		assertFalse(AppSettingsActivity.networkClient.isInCall());
		// The log row for the dialled number holds the contact name in column 1 and, in column 2,
		// a duration that must have moved past 00:00.
		try (Cursor log = new CallLogHelper(c).getCallLogs("5550003")) {
			assertTrue(log.moveToFirst());
			assertEquals("Bob", log.getString(1));
			assertNotEquals("00:00", log.getString(2));
		}
	}

	@Test
	public void accountsMediaConfigPicksTheCallsMediaSession() throws Exception {
		// Account 1003 has a different media config; here the test waits only for Registered, not
		// for a balance.
		MainActivity main = StartActivityTest.login("1234", "1003", "tunnel");
		assertTrue(await(() -> "Registered".equals(text(main.findViewById(R.id.statusTxt)))));
		ActivityController<CallLandingActivity> controller = dial(main, "5550003");
		assertEquals(HttpAudioStream.class, session().getClass());
		assertTrue(await(() -> env.relay.echoed() > 0));
		endCall(controller.get());
		controller.pause().stop().destroy();
	}
}
