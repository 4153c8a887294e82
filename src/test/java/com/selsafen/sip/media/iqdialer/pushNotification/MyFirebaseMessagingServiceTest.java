/*
 * Drives MyFirebaseMessagingService by calling onNewToken and onMessageReceived directly with
 * hand-built RemoteMessage bundles. It then checks the side effects: the account and default
 * preferences, the firebase preference file, local broadcasts and posted notifications. The
 * bundle's "from" value selects the topic. Each test starts with a fixed operator code and user
 * name, and the targeting rules are checked against them. Several handlers record a version so
 * that a repeat of the same version is ignored. Settings from the alarm topic are written on
 * another thread, so those checks poll.
 */
package com.selsafen.sip.media.iqdialer.pushNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.RemoteMessage;
import com.selsafen.sip.media.iqdialer.ui.StartActivity;
import com.selsafen.sip.media.iqdialer.utils.AppConstants;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** The test plays the cloud's part: it hands the service the messages Android would deliver. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
	private Application app;
	private MyFirebaseMessagingService service;
	private SharedPreferences acc;
	private ShadowNotificationManager notices;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		acc = app.getSharedPreferences("user_acc_pref", 0);
		// commit() makes the operator code and user name readable before the service is created.
		acc.edit().putString("PREF_OPCODE", "op7").putString("PREF_USER_NAME", "alice").commit();
		notices = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		service = Robolectric.setupService(MyFirebaseMessagingService.class);
	}

	/**
	 * Key/value pairs are read two at a time; an odd-length list throws on its last key.
	 */
	private void push(String from, String... keyValues) {
		Bundle b = new Bundle();
		b.putString("from", from);
		for (int i = 0; i < keyValues.length; i += 2) {
			b.putString(keyValues[i], keyValues[i + 1]);
		}
		service.onMessageReceived(new RemoteMessage(b));
	}

	private String waitForAcc(String key) throws InterruptedException {
		// applyServerSettings writes from its own thread
		for (int i = 0; i < 100 && acc.getString(key, null) == null; i++) {
			Thread.sleep(20);
		}
		return acc.getString(key, null);
	}

	/**
	 * The later checks rely on this count staying at one: each new notice must replace the earlier
	 * one.
	 */
	private Notification onlyNotice() {
		assertEquals(1, notices.getAllNotifications().size());
		return notices.getNotification(0);
	}

	@Test
	public void tokenRefreshStoresRegIdAndAnnouncesIt() throws Exception {
		// FirebaseApp is initialized, with fixed options, only for this token test.
		FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
				.setApplicationId("1:1234567890:android:0123456789abcdef")
				.setApiKey("A" + "b".repeat(38)).setProjectId("local-test").setGcmSenderId("1234567890").build());
		// Before calling onNewToken the messaging library has saved the new token in its store.
		String version = String.valueOf(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode);
		// The stored appVersion is the installed versionCode read just above, paired with the same
		// token that onNewToken receives.
		app.getSharedPreferences("com.google.android.gms.appid", 0).edit().putString("|T|1234567890|*",
				new JSONObject().put("token", "tok-1").put("appVersion", version)
						.put("timestamp", System.currentTimeMillis()).toString()).commit();
		final String[] announced = new String[1];
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				announced[0] = intent.getStringExtra("token");
			}
		}, new IntentFilter("registrationComplete"));

		service.onNewToken("tok-1");
		// LocalBroadcastManager delivers through a main-thread handler, so the main looper must be
		// idled before the receiver has run.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("tok-1", app.getSharedPreferences("zeo_dialer_firebase", 0).getString("regId", null));
		assertEquals("tok-1", announced[0]);
	}

	@Test
	public void noticesOpenStartActivityOrTheStore() {
		Bundle b = new Bundle();
		b.putString("from", "1234567890");
		// These keys make the RemoteMessage carry a notification part with the body Hello.
		b.putString("gcm.n.e", "1");
		b.putString("gcm.n.body", "Hello");
		service.onMessageReceived(new RemoteMessage(b));
		Notification n = onlyNotice();
		assertEquals("Hello", n.extras.getString(Notification.EXTRA_TEXT));
		Intent opened = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(StartActivity.class.getName(), opened.getComponent().getClassName());
		// The content intent must carry FLAG_IMMUTABLE.
		assertTrue((shadowOf(n.contentIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);

		// A topic other than the user's operator code posts nothing, so the next check still sees
		// a single notice, the one from op7.
		push("/topics/other", "msg", "not for us");
		push("/topics/op7", "msg", "Operator notice");
		assertEquals("Operator notice", onlyNotice().extras.getString(Notification.EXTRA_TEXT));

		// appversion 5 leaves the earlier notice in place, while 6 replaces it with one that opens
		// the store listing.
		push("/topics/dailerupdate", "appversion", "5", "msg", "Same version");
		assertEquals("Operator notice", onlyNotice().extras.getString(Notification.EXTRA_TEXT));
		push("/topics/dailerupdate", "appversion", "6", "msg", "Update ready");
		n = onlyNotice();
		assertEquals("Update ready", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("market://details?id=com.app.iqdialer&hl=en",
				shadowOf(n.contentIntent).getSavedIntent().getDataString());
	}

	@Test
	public void alarmServiceAppliesServerSettingsOncePerVersion() throws Exception {
		SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(app);
		// An opcode that is neither the user's nor global does not record the version, so the
		// check key stays null.
		push("/topics/alaramservice", "versioncode", "8", "opcode", "op9", "url", "{\"smdns\":\"x\"}");
		assertNull(defaults.getString(AppConstants.fcmMsgRecvCheckKey, null));

		// A matching opcode records versioncode 8 at once, checked without waiting, while the two
		// addresses arrive later from the other thread.
		push("/topics/alaramservice", "versioncode", "8", "opcode", "op7", "almservice", "true",
				"url", "{\"smdns\":\"127.0.0.1:5300\",\"smfet\":\"127.0.0.1:5301\"}");
		assertEquals("8", defaults.getString(AppConstants.fcmMsgRecvCheckKey, null));
		assertEquals("127.0.0.1:5300", waitForAcc("PREF_SM_DNS_URL"));
		assertEquals("127.0.0.1:5301", waitForAcc("PREF_SM_FETCH_OUT"));
		assertTrue(acc.getBoolean(AppConstants.alarmServiceOmsKey, false));

		// the same versioncode again is ignored
		acc.edit().remove("PREF_SM_DNS_URL").commit();
		push("/topics/alaramservice", "versioncode", "8", "opcode", "global", "url", "{\"smdns\":\"127.0.0.2:5300\"}");
		// A fixed wait is used because nothing is expected to appear that could be polled for.
		Thread.sleep(200);
		assertNull(acc.getString("PREF_SM_DNS_URL", null));

		// "global" with a new versioncode applies the settings but leaves the alarm setting alone
		push("/topics/alaramservice", "versioncode", "9", "opcode", "global", "almservice", "false",
				"url", "{\"smdns\":\"127.0.0.2:5300\"}");
		assertEquals("127.0.0.2:5300", waitForAcc("PREF_SM_DNS_URL"));
		assertTrue(acc.getBoolean(AppConstants.alarmServiceOmsKey, false));
	}

	@Test
	public void malformedUrlStillUsesUpTheVersion() throws Exception {
		// The url value is not JSON; version 12 is recorded anyway, and neither address is
		// written.
		push("/topics/alaramservice", "versioncode", "12", "opcode", "op7", "url", "smdns=127.0.0.1{");
		Thread.sleep(200);
		assertEquals("12", PreferenceManager.getDefaultSharedPreferences(app).getString(AppConstants.fcmMsgRecvCheckKey, null));
		assertNull(acc.getString("PREF_SM_DNS_URL", null));
		assertNull(acc.getString("PREF_SM_FETCH_OUT", null));
	}

	@Test
	public void sessionLogFlagFollowsTargeting() {
		// Columns are flag, opcode, username, sendlog and the stored value expected. opwithuser
		// needs both opcode and user to match, and stores false when the user differs. oponly
		// needs only the opcode and stores sendlog as given. all ignores both, and an unknown flag
		// stores false.
		String[][] cases = {
				{"opwithuser", "op7", "alice", "true", "true"},
				{"opwithuser", "op7", "bob", "true", "false"},
				{"oponly", "op7", "bob", "true", "true"},
				{"oponly", "op7", "alice", "false", "false"},
				{"all", "op7", "bob", "true", "true"},
				{"all", "op9", "alice", "true", "true"},
				{"someone", "op7", "alice", "true", "false"},
		};
		for (String[] c : cases) {
			// The key is removed so that each case's result comes only from its own push.
			acc.edit().remove("PREF_SEND_SESSIONL0G_TO_KEBANA").commit();
			push("/topics/sessionlog", "flag", c[0], "opcode", c[1], "username", c[2], "sendlog", c[3]);
			assertEquals(c[0] + "/" + c[2], c[4], acc.getString("PREF_SEND_SESSIONL0G_TO_KEBANA", null));
		}
		// a message missing a key leaves the flag as it was
		push("/topics/sessionlog", "flag", "all", "opcode", "op7", "sendlog", "true");
		// The last case ("someone") stored false, and that value remains.
		assertEquals("false", acc.getString("PREF_SEND_SESSIONL0G_TO_KEBANA", null));
	}

	@Test
	public void rootLogRequestedOncePerVersion() {
		// The version is trimmed: " 3 " is stored as "3".
		push("/topics/rooted", "sendlog", "true", "version", " 3 ");
		assertTrue(acc.getBoolean("PREF_ROOTL0G_TO_KEBANA", false));
		assertEquals("3", acc.getString("PREF_ROOTLOG_VERSION", null));

		// The flag is reset to false so that only the following pushes can set it again.
		acc.edit().putBoolean("PREF_ROOTL0G_TO_KEBANA", false).commit();
		push("/topics/rooted", "sendlog", "true", "version", "3");
		// Version 3 is ignored as already seen, and sendlog false does not record version 4; that
		// is why the later true with version 4 still takes effect.
		push("/topics/rooted", "sendlog", "false", "version", "4");
		assertFalse(acc.getBoolean("PREF_ROOTL0G_TO_KEBANA", false));

		push("/topics/rooted", "sendlog", "true", "version", "4");
		assertTrue(acc.getBoolean("PREF_ROOTL0G_TO_KEBANA", false));
		assertEquals("4", acc.getString("PREF_ROOTLOG_VERSION", null));
	}
}
