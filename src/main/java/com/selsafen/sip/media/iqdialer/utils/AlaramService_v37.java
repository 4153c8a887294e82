package com.selsafen.sip.media.iqdialer.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by the repeating alarm StartActivity schedules: refreshes the server settings, unless the
 * settings turned the alarm service off, and stops.
 */
public class AlaramService_v37 extends Service {

	public static int alarmId = 37;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (AppConstants.appState == null)
			AppConstants.appState = AppState.getInstance();
		if (getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE).getBoolean(AppConstants.alarmServiceOmsKey, true))
			SipUtils.fetchServerSettings(this);
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
