package com.selsafen.sip.media.iqdialer.utils.compat;

import android.media.AudioManager;

/** Audio focus through the stream-type calls of older platforms. */
public class CallCompatLegacy extends CallCompat {

	@Override
	public void start() {
		audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
	}

	@Override
	public void stop() {
		audioManager.abandonAudioFocus(null);
	}
}
