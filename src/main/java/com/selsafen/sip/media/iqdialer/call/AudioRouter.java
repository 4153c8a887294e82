/*
 * Switches the AudioManager into a call mode and later puts it back. applyCallMode records the
 * current mode and speakerphone state before changing the mode, and restoreAudio writes those
 * values back and turns off Bluetooth SCO. savedMode is static, so every instance shares it, and
 * restoreAudio relies on applyCallMode having run first; before that it restores mode 0 and
 * speakerphone off.
 */
package com.selsafen.sip.media.iqdialer.call;

import android.media.AudioManager;
import android.os.Build;

import com.selsafen.sip.media.iqdialer.call.net.SslAudioSession;
import com.selsafen.sip.media.iqdialer.logging.LogTag;
import com.selsafen.sip.media.iqdialer.logging.LogTagFactory;

public final class AudioRouter {
	public boolean speakerWasOn = false;
	public AudioManager audioManager = null;

	// Bluetooth support
	public boolean bluetoothScoActive = false;

	LogTag tag = LogTagFactory.create(SslAudioSession.class);
	static int savedMode;

	public AudioRouter(final AudioManager mgr) {
		super();
		audioManager = mgr;
	}

	private static boolean isSonyDevice() {
		try {
			// Case-insensitive substring match, so any manufacturer name containing sony counts;
			// any exception, such as a null MANUFACTURER, yields false.
			return Build.MANUFACTURER.toLowerCase().indexOf("sony") != -1;
		} catch (Exception ex) {
		}
		return false;
	}

	/**
	 * Sets all audio settings back to wherever they were when we found them
	 */
	public final void restoreAudio() {
		audioManager.setSpeakerphoneOn(speakerWasOn);
		audioManager.setMode(savedMode);

		// Turn off Bluetooth SCO audio support
		if (audioManager.isBluetoothA2dpOn() || audioManager.isBluetoothScoOn()) {
			try {
				audioManager.setBluetoothScoOn(false);
				audioManager.stopBluetoothSco();
			} catch (Exception ex) {
			}
		}

		try {
			if (BluetoothHelper.hasBondedHeadset() && BluetoothHelper.isScoAvailable()) {
				if (bluetoothScoActive)
					BluetoothHelper.setScoOn(false);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Applies our own audio device settings.
	 */
	public final void applyCallMode() {
		savedMode = audioManager.getMode();
		speakerWasOn = audioManager.isSpeakerphoneOn();

		audioManager.setMode(isSonyDevice() ? AudioManager.MODE_IN_CALL : AudioManager.MODE_IN_COMMUNICATION);
	}

}
