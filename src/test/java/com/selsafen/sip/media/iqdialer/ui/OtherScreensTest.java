/*
 * Opens the settings, device info, privacy policy and app settings screens under Robolectric and
 * checks what each shows. A second test starts the alarm service twice, with a proxy service
 * client that records the first argument of each sendFetch call. With the alarm pref off no fetch
 * is recorded; with it on, exactly one fetch goes to the address stored in the prefs.
 */
package com.selsafen.sip.media.iqdialer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.webkit.WebView;
import android.widget.TextView;

import com.app.iqdialer.R;
import com.remote.aidl.RemoteDialer;
import com.selsafen.sip.media.iqdialer.ui.generic.AppSettingsActivity;
import com.selsafen.sip.media.iqdialer.utils.AlaramService_v37;
import com.selsafen.sip.media.iqdialer.utils.AppConstants;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

	@Test
	public void settingsDeviceInfoPrivacyPolicyAndAppSettingsOpen() {
		// A static context, set before building the settings screen, which here runs without
		// MainActivity.
		MainActivity.appContext = RuntimeEnvironment.getApplication();
		SettingsPreferenceActivity settings = Robolectric.buildActivity(SettingsPreferenceActivity.class).setup().get();
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		ListPreference modes = (ListPreference) fragment.findPreference(AppConstants.networkModesKey);
		// The network mode defaults to "1" and its summary shows the matching entry; after setting
		// "3" it shows the third entry (index 2), so the summary follows the value.
		assertEquals("1", modes.getValue());
		assertEquals(modes.getEntries()[0], modes.getSummary());
		modes.setValue("3");
		assertEquals(modes.getEntries()[2], modes.getSummary());

		deviceInfo info = Robolectric.buildActivity(deviceInfo.class).setup().get();
		assertEquals(Build.MODEL, ((TextView) info.findViewById(R.id.model)).getText().toString());
		// The device info screen shows the device model and the JVM's os.arch.
		assertEquals(System.getProperty("os.arch"), ((TextView) info.findViewById(R.id.architecture)).getText().toString());

		privacypolicyActivity policy = Robolectric.buildActivity(privacypolicyActivity.class).setup().get();
		WebView web = policy.findViewById(R.id.webView);
		// The policy page loads a URL ending in /Privacy with JavaScript turned on.
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/Privacy"));
		assertTrue(web.getSettings().getJavaScriptEnabled());

		assertTrue(!Robolectric.buildActivity(AppSettingsActivity.class).setup().get().isFinishing());
	}

	@Test
	public void alarmServiceFetchesSettingsUnlessTurnedOff() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A copy-on-write list, since the service may call the proxy on another thread while the
		// test thread reads it.
		final List<String> fetched = new CopyOnWriteArrayList<>();
		AppSettingsActivity.networkClient = (RemoteDialer) Proxy.newProxyInstance(RemoteDialer.class.getClassLoader(),
				new Class[] { RemoteDialer.class }, (proxy, m, args) -> {
					if (m.getName().equals("sendFetch"))
						fetched.add((String) args[0]);
					return null;
				});
		// The fetch address is stored and the alarm pref set to false.
		app.getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE).edit().putString("PREF_SM_FETCH_OUT", "127.0.0.1:5353")
				.putString("PREF_OPCODE", "8901234").putBoolean(AppConstants.alarmServiceOmsKey, false).commit();
		Robolectric.buildService(AlaramService_v37.class, new Intent()).create().startCommand(0, 1);
		// A fixed 500 ms wait, after which no fetch may have been made.
		Thread.sleep(500);
		assertTrue(fetched.isEmpty());

		// The pref is switched on and the service started again with start id 2.
		app.getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE).edit().putBoolean(AppConstants.alarmServiceOmsKey, true).commit();
		Robolectric.buildService(AlaramService_v37.class, new Intent()).create().startCommand(0, 2);
		// Polls up to 50 times 100 ms, about 5 s, for the first fetch.
		for (int i = 0; i < 50 && fetched.isEmpty(); i++)
			Thread.sleep(100);
		// The fetch goes to the PREF_SM_FETCH_OUT address, and only once.
		assertEquals("[127.0.0.1:5353]", fetched.toString());
		// The client is cleared and queued main-looper work drained so nothing carries into a
		// later test.
		AppSettingsActivity.networkClient = null;
		ShadowLooper.idleMainLooper();
	}
}
