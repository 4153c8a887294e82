package com.selsafen.sip.media.iqdialer.call;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.AudioManager;

import com.selsafen.sip.media.iqdialer.logging.LogTag;
import com.selsafen.sip.media.iqdialer.logging.LogTagFactory;

import java.util.Set;

/**
 * A helper class to work with Bluetooth devices, if present, on the device.
 */
public class BluetoothHelper {

	/**
	 * Set only by init(); every other method dereferences these and throws NullPointerException if
	 * init has not run.
	 */
	static BluetoothAdapter adapter;
	static AudioManager audioManager;
	static LogTag tag = LogTagFactory.create(BluetoothHelper.class);

	/**
	 * This init function must be called to initialize the Bluetooth module
	 */
	public static void init(Context ctx) {
		// Later calls are ignored, so the first Context's AudioManager is kept; on a device with
		// no adapter this stays null and every call retries.
		if (adapter == null) {
			adapter = BluetoothAdapter.getDefaultAdapter();
			audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		}
	}

	/**
	 * Toggles the state of VOICE_CALL audio on the connected Bluetooth device.
	 * 
	 * @param on
	 *            Desired state for VOICE_CALL audio, will turn VOICE_CALL audio
	 *            on and off
	 */
	public static void setScoOn(boolean on) {
		if (on)
			audioManager.startBluetoothSco();
		else
			// Off
			audioManager.stopBluetoothSco();
	}

	/**
	 * Checks for bonded Bluetooth devices whose class claims a rendering service
	 * or a headset, hands-free or car audio device type. Note that this does NOT
	 * confirm or attempt to detect whether a device is actually in-range or if
	 * audio can be routed to it.
	 */
	public static boolean hasBondedHeadset() {
		// Also throws NullPointerException if init found no adapter on this device.
		if (!adapter.isEnabled())
			return false;
		// Fail-fast Bluetooth disable check

		Set<BluetoothDevice> devices = adapter.getBondedDevices();
		for (BluetoothDevice device : devices) {
			BluetoothClass bc = device.getBluetoothClass();
			// A device with no reported class is skipped rather than failing the whole check.
			if (bc != null)
				if (bc.hasService(BluetoothClass.Service.RENDER)
						|| bc.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET
						|| bc.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE
						|| bc.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO)
					return true;
		}
		return false;
	}

	/**
	 * Checks to see if we are fit for BT SCOs
	 * 
	 * @return true if VOICE_CALL audio streams are supported
	 */
	public static boolean isScoAvailable() {
		// Reports platform support for SCO outside telephony calls, not whether a headset is
		// connected or in range.
		return audioManager.isBluetoothScoAvailableOffCall();
	}
}
