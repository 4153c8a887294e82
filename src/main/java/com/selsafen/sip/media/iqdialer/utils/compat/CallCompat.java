package com.selsafen.sip.media.iqdialer.utils.compat;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

/** Holds audio focus for the voice call while it is connected, in the way the platform level allows. */
public abstract class CallCompat {

	protected AudioManager audioManager;

	public static boolean isSupported(int apiLevel) {
		return Build.VERSION.SDK_INT >= apiLevel;
	}

	public void init(Context ctx) {
		audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
	}

	public abstract void start();

	public abstract void stop();
}
