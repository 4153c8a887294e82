/*
 * Holds static fields shared across the app: the application context, the AppState holder, and the
 * Signal_type codes that tell SipService broadcasts apart. It also keeps SharedPreferences key
 * names, the defaults stored under them, and a few values that change at run time. Only the signal
 * codes are final; every other field can be reassigned by any caller.
 */
package com.selsafen.sip.media.iqdialer.utils;

import android.content.Context;

/**
 * Preference keys, broadcast signal types and the app-wide state shared by the screens, the
 * service and the push handlers.
 */
public class AppConstants {

	/**
	 * getTransport reads preferences through this context, so it must be set before getTransport
	 * runs.
	 */
	public static Context appContext;
	/**
	 * Filled lazily with AppState.getInstance(), as the alarm service does, before
	 * fetchServerSettings reads its counter.
	 */
	public static AppState appState;

	// Signal_type values of the broadcasts SipService sends to the screens
	public static final int sipDnsSig = 1;
	public static final int bslSig = 2;
	public static final int callSignalType = 3;
	/**
	 * MainActivity's statusReceiver acts only on broadcasts with this type.
	 */
	public static final int serviceSignalType = 4;
	public static final int callDnsSig = 5;

	// SharedPreferences keys
	public static String autoLoginKey = "user_autologin";
	public static String alreadyLoggedKey = "user_logged";
	public static String alarmScheduledKey = "alarm_scheduled";
	public static String alarmServiceOmsKey = "alarm_service_oms";
	public static String fcmMsgRecvCheckKey = "fcm_msg_version";
	public static String autoLoginStateKey = "in_app_update";
	public static String onBackPressedAction = "on_back_pressed";
	public static String gdnsLogOffPrefKey = "gdns_log_off";
	public static String demoVisibilityRequestKey = "demo_visibility";
	public static String omsDbVersionKey = "oms_db_version";
	public static String omsTcpCountKey = "oms_tcp_count";
	public static String omsUdpCountKey = "oms_udp_count";
	public static String omsUdpSpCountKey = "oms_udp_sp_count";
	public static String tcpSockIncKey = "tcp_sock_inc";
	public static String tcdSockIncKey = "tcd_sock_inc";
	public static String tcpPingTimeKey = "tcp_ping_time";
	public static String spmHttpPingTimeKey = "spm_http_ping_time";
	public static String vadFromOmsKey = "vad_from_oms";
	public static String stunFromOmsKey = "stun_from_oms";
	public static String protocolVersionAlt = "protocol_version_alt";
	public static String networkModesKey = "network_modes";
	public static String wifiModeKey = "wifi_mode";
	public static String dataModeKey = "data_mode";

	// Default values stored under the keys above
	public static String networkModeJson = "network_mode_json";
	/**
	 * getTransport falls back to tcpSessionCode for wifi and to nnSessionCode for data when no
	 * mode is stored.
	 */
	public static String tcpSessionCode = "tcp";
	public static String nnSessionCode = "udp";
	public static String tcpNnSessionCode = "tcp";
	public static String wifiTypeName = "tcp";
	public static String mobileDataTypeName = "udp";
	/**
	 * networkType returns this for a mobile connection, and reconnect compares against it, so both
	 * follow any change to it.
	 */
	public static String mobileNetworkTypeName = "mobileData";
	public static String noNetworkCode = "na";

	// State that changes at run time
	public static String outboundHost = "";
	/**
	 * reconnect sets this to "REG_WIFI" or "mobileData" before each registration.
	 */
	public static String registeredNetwork = "REG_WIFI";
	public static boolean pendingFlag = false;
}
