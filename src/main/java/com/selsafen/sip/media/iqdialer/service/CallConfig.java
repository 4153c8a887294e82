package com.selsafen.sip.media.iqdialer.service;

/**
 * The call settings of the current server, filled by the service from the settings fetch and read
 * by the registration, the call and the media sessions.
 */
public final class CallConfig {
	private static final CallConfig instance = new CallConfig();

	/** Server media config, colon-separated, e.g. "udp:001:ccxxx:16:151" (keyword picks the media session). */
	public String mediaConfig = "udp:001:ccxxx:16:151";
	/** Signalling transport of the SIP stack ("udp", "tcp", ...). */
	public String transportMode = "udp";
	/** SIM operator code, "na" when there is none. */
	public String simOpCode = "na";
	/** Network the registration went over (wifi / mobile data). */
	public String networkType = "wifi";
	/** Voice activity detection on. */
	public boolean vadEnabled = false;
	/** STUN on. */
	public boolean stunEnabled = false;
	/** UDP packet time. */
	public String udpPtime = "20";
	/** UDP port count and UDP sp port count. */
	public int udpPortCount = 1, udpSpPortCount = 1;
	/** SSL packet time, socket count and port count. */
	public int sslPtime = 20, sslSockCount = 1, sslPortCount = 1;
	/** TCP packet time, socket count and port count. */
	public int tcpPtime = 20, tcpSockCount = 1, tcpPortCount = 1;
	/** Frames per packet (x20 ms): tram for the call, sample for its tcd branch. */
	public int tram = 1, sample = 1;

	private CallConfig() {
	}

	public static CallConfig getInstance() {
		return instance;
	}
}
