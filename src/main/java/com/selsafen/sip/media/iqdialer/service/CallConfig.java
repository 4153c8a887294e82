package com.selsafen.sip.media.iqdialer.service;

/**
 * The call settings of the current server, filled by the service from the settings fetch and read
 * by the registration, the call and the media sessions.
 */
public final class CallConfig {
	private static final CallConfig instance = new CallConfig();

	/** Server media config, colon-separated, e.g. "udp:001:ccxxx:16:151" (keyword picks the media session). */
	public String token = "udp:001:ccxxx:16:151";
	/** Signalling transport of the SIP stack ("udp", "tcp", ...). */
	public String deviceId = "udp";
	/** SIM operator code, "na" when there is none. */
	public String userAgent = "na";
	/** Network the registration went over (wifi / mobile data). */
	public String transport = "wifi";
	/** Voice activity detection on. */
	public boolean debug = false;
	/** STUN on. */
	public boolean secure = false;
	/** UDP packet time. */
	public String phone = "20";
	/** UDP port count and UDP sp port count. */
	public int sipPort = 1, rtpPort = 1;
	/** SSL packet time, socket count and port count. */
	public int minPort = 20, maxPort = 1, bitrate = 1;
	/** TCP packet time, socket count and port count. */
	public int timeout = 20, retries = 1, flags = 1;
	/** Frames per packet (x20 ms) for the call, the tht and tcd branches. */
	public int tram = 1, shout = 1, sample = 1;

	private CallConfig() {
	}

	public static CallConfig getInstance() {
		return instance;
	}
}
