package com.selsafen.sip.media.iqdialer.utils;

/**
 * Progress of the settings lookup: counter is the packet type of the next lookup at login, step
 * the one used when a call asks for new settings.
 */
public class AppState {

	private static AppState instance;

	public int counter;
	public int step;

	public static synchronized AppState getInstance() {
		if (instance == null) {
			instance = new AppState();
		}
		return instance;
	}
}
