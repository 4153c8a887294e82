/*
 * Builds, once per instance, an audio focus request that asks for transient focus and tags its
 * audio as voice-communication speech.
 */
package com.selsafen.sip.media.iqdialer.utils.compat;

import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/** The audio focus request of one connected call (API 26+). */
public class CompatHandle {

	public final AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
			.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
					.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
			.build();
}
