package com.selsafen.sip.media.iqdialer.utils.compat;

/** Audio focus through a focus request (API 26+), falling back to the legacy calls below it. */
public class CallCompatModern extends CallCompatLegacy {

	CompatHandle handle;

	@Override
	public void start() {
		if (!isSupported(26)) {
			super.start();
			return;
		}
		handle = new CompatHandle();
		audioManager.requestAudioFocus(handle.request);
	}

	@Override
	public void stop() {
		if (handle != null)
			audioManager.abandonAudioFocusRequest(handle.request);
		else
			super.stop();
		handle = null;
	}
}
