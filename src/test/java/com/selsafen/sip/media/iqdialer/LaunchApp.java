/*
 * Starts local settings, SIP and media servers chained to one another, points the app's account
 * preferences at them, and then launches whatever activity the manifest marks as launcher under
 * Robolectric. It prints the visible view tree and renders the screen to a PNG. The order of steps
 * matters. The relay port feeds the SIP server, the SIP address feeds the settings server, and the
 * preferences and the service binder must be in place before the activity starts and reads them.
 */
package com.selsafen.sip.media.iqdialer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.selsafen.sip.media.iqdialer.service.SipService;

import stubs.server.Accounts;
import stubs.server.MediaRelay;
import stubs.server.SettingsServer;
import stubs.server.SipServer;

/**
 * The start command (README): brings up the replacement operator server on 127.0.0.1, points the
 * app's own settings at it, opens the launcher activity through its manifest intent, prints what
 * the screen shows and writes target/launcher.png. Run with `mvn test -Dtest=LaunchApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		Accounts accounts = Accounts.load();
		MediaRelay relay = MediaRelay.start();
		// Each server must start after the one it points at: the SIP server is given the relay's
		// port, and the settings server is given the SIP host:port that it hands out.
		SipServer sip = SipServer.start(accounts, "127.0.0.1", relay.port());
		SettingsServer settings = SettingsServer.start(accounts, "127.0.0.1:" + sip.port());
		System.out.println("operator server: settings " + settings.url() + ", SIP 127.0.0.1:" + sip.port()
				+ ", media 127.0.0.1:" + relay.port());

		Context app = RuntimeEnvironment.getApplication();
		// commit() writes synchronously, so both values are stored before the activity is built
		// and reads them.
		app.getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE).edit()
				.putString("PREF_SM_DNS_URL", settings.url())
				.putString("PREF_SM_FETCH_OUT", "127.0.0.1:" + settings.port()).commit();

		// Robolectric hands a bound service's binder over only when it is registered, as Android would.
		Intent bind = new Intent(app, SipService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app, SipService.class), Robolectric.setupService(SipService.class).onBind(bind));

		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class named by the launch intent is loaded reflectively, so the test follows the
		// manifest rather than a fixed activity; setup() runs create, start, post-create, resume
		// and visible.
		Class<? extends Activity> cls = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, launcher).setup().get();

		View root = activity.getWindow().getDecorView();
		print(root, "");
		// The view is measured and laid out at exactly 480×800, the bitmap's size, so draw() fills
		// the whole image; a view that is never measured would draw at zero size.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen written to target/launcher.png");

		settings.stop();
		sip.stop();
		relay.stop();
	}

	/**
	 * Prints the tree depth-first, indented by two spaces per level, with each view's class, its
	 * resource entry name and any TextView text; an invisible or gone view is skipped together
	 * with its whole subtree.
	 */
	private static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Views without an id report View.NO_ID (-1), so only positive ids get a #name.
		String id = v.getId() > 0 ? " #" + v.getResources().getResourceEntryName(v.getId()) : "";
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		System.out.println(indent + v.getClass().getSimpleName() + id + text);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
			}
		}
	}
}
