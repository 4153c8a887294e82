package com.selsafen.sip.media.iqdialer.pushNotification;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Keeps the push registration token in private preferences and announces it inside the app each
 * time it is refreshed.
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
	private static final String TAG = "MyFirebaseInstanceIDService";

	public MyFirebaseInstanceIDService() {
	}

	@Override
	public final void onTokenRefresh() {
		super.onTokenRefresh();

		// Null when no token has been stored yet; that null is then stored and broadcast as is.
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();

		// Saving reg id to shared preferences
		storeRegIdInPref(refreshedToken);

		// Notify UI that registration has completed
		Intent registrationComplete = new Intent("registrationComplete");
		registrationComplete.putExtra("token", refreshedToken);
		// This broadcast stays inside the app process, so only in-app receivers for
		// registrationComplete get the token.
		LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
	}

	// The library no longer calls onTokenRefresh; MyFirebaseMessagingService.onNewToken runs it here.
	void refresh(Context base) {
		attachBaseContext(base);
		onTokenRefresh();
	}

	private void storeRegIdInPref(String token) {
		// MODE_PRIVATE keeps the file private to this app; readers must use the same file name and the
		// regId key.
		SharedPreferences pref = getApplicationContext().getSharedPreferences("zeo_dialer_firebase", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("regId", token);
		editor.commit();
	}
}
