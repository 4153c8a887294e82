package com.selsafen.sip.media.iqdialer.pushNotification;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.iid.z;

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

		FirebaseInstanceId mFirebaseInstanceId = FirebaseInstanceId.getInstance();
		z mToken = mFirebaseInstanceId.e();
        // refreshedToken is taken from the token read here, so it is null when none was cached;
        // that null is then stored and broadcast as is.
        if (mToken == null || mToken.b(mFirebaseInstanceId.d.b())) {
            mFirebaseInstanceId.c();
        }
		String refreshedToken = mToken != null? mToken.a : null;

		// Saving reg id to shared preferences
		storeRegIdInPref(refreshedToken);

		// Notify UI that registration has completed
		Intent registrationComplete = new Intent("registrationComplete");
		registrationComplete.putExtra("token", refreshedToken);
		// This broadcast stays inside the app process, so only in-app receivers for
		// registrationComplete get the token.
		LocalBroadcastManager.getInstance(this).a(registrationComplete);
	}

	private void storeRegIdInPref(String token) {
		// Mode 0 keeps the file private to this app; readers must use the same file name and the
		// regId key.
		SharedPreferences pref = getApplicationContext().getSharedPreferences("zeo_dialer_firebase", 0);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("regId", token);
		editor.commit();
	}
}
