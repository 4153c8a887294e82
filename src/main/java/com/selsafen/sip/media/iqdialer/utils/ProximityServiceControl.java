/*
 * Keeps one shared proximity wake lock. start creates it on first use, if the device supports that
 * level, and acquires it unless it is already held. stop releases it only when it is held, so
 * repeated calls do nothing extra.
 */
package com.selsafen.sip.media.iqdialer.utils;

import android.content.Context;
import android.os.PowerManager;

/** Turns the screen off while the phone is held to the ear during a call. */
public class ProximityServiceControl {

	/**
	 * Stays null on devices without proximity support, so both methods then do nothing.
	 */
	static PowerManager.WakeLock proximityLock;

	public static synchronized void startProximityService(Context ctx) {
		PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		if (proximityLock == null && pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK))
			proximityLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "iqdialer:proximity");
		if (proximityLock != null && !proximityLock.isHeld())
			proximityLock.acquire();
	}

	public static synchronized void stopProximityService(Context ctx) {
		if (proximityLock != null && proximityLock.isHeld())
			proximityLock.release();
	}
}
