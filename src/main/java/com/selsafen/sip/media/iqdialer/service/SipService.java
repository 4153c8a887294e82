/*
 * Serves the screens through RemoteDialer and receives SIP stack results through SipCallBack,
 * turning each result into a broadcast. Registration, the current call and the settings and
 * balance queries each keep their own object, torn down by reset, releaseCall and reinitialize.
 * Settings fetches, balance queries and DNS queries run on background threads. fetchAction and
 * fetchSignal remember which screen asked for the pending fetch, and mediaConfig holds the header
 * that udpFetchCallback folds into its JSON. Balance is queried again after a call is released,
 * after status 3026 and after a registration that reported no balance.
 */
package com.selsafen.sip.media.iqdialer.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.IBinder;

import com.remote.aidl.RemoteDialer;
import com.selsafen.sip.media.iqdialer.call.AudioRouter;
import com.selsafen.sip.media.iqdialer.call.BluetoothHelper;
import com.selsafen.sip.media.iqdialer.sip.SipCall;
import com.selsafen.sip.media.iqdialer.sip.SipCallBack;
import com.selsafen.sip.media.iqdialer.sip.SipRegistration;
import com.selsafen.sip.media.iqdialer.sip.UdpBalanceListener;
import com.selsafen.sip.media.iqdialer.sip.UdpFetchListener;
import com.selsafen.sip.media.iqdialer.utils.AppConstants;
import com.selsafen.sip.media.iqdialer.utils.DnsHelper;
import com.selsafen.sip.media.iqdialer.utils.SipUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The call layer behind the screens: registration, calls, balance and settings queries. Results go
 * out as broadcasts to the login/main screens (loginrecv) and the call screen (callinreceiver).
 */
public class SipService extends Service implements RemoteDialer, SipCallBack {

	public static final String ACTION_LOGIN = "com.iqdialer.app.loginrecv";
	public static final String ACTION_CALL = "com.iqdialer.app.callinreceiver";

	/** Key material the codec is initialised with (RtpSession); none is made here. */
	public static byte[] keyBytes;

	SipRegistration registration;
	SipCall call;
	UdpFetchListener fetch;
	UdpBalanceListener balance;
	AudioRouter audioRouter;
	String username = "", password = "", opcode = "", outbound = "", sipHost = "";
	/** Where the next settings-fetch reply goes: the login screen or the call screen. */
	String fetchAction = ACTION_LOGIN;
	/**
	 * Signal type sent with the next settings-fetch reply, set together with fetchAction.
	 */
	int fetchSignal = AppConstants.bslSig;
	/** The media configuration ("sig" header) of the last settings-fetch reply, passed on as omsSettings "sig". */
	String mediaConfig;

	@Override
	public void onCreate() {
		super.onCreate();
		audioRouter = new AudioRouter((AudioManager) getSystemService(Context.AUDIO_SERVICE));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new RemoteDialer.RemoteDialerStub(this);
	}

	@Override
	public void onDestroy() {
		releaseCall();
		// Hangs up any call before unregistering, then shuts the fetch and balance stacks,
		// including a balance query that releaseCall may just have started.
		reset();
		reinitialize();
		super.onDestroy();
	}

	void send(String action, int type, int status, String... extras) {
		// setPackage limits delivery to receivers in this app's own package.
		Intent i = new Intent(action).setPackage(getPackageName());
		i.putExtra("Signal_type", type);
		i.putExtra("sig_status", status);
		// extras are read as key and value pairs; an odd final element has no partner and is
		// dropped.
		for (int k = 0; k + 1 < extras.length; k += 2)
			i.putExtra(extras[k], extras[k + 1]);
		sendBroadcast(i);
	}

	// ---- RemoteDialer

	public void resetState() {
		reset();
	}

	public void pauseCall() {
		releaseCall();
	}

	public void sendLookup(String ip, String packet) {
		dnsQuery(ip, packet, false);
	}

	public void sendFetch(String ip, String packet) {
		dnsQuery(ip, packet, true);
	}

	public void setAccount(String host, String opcode) {
		fetchSettings(host, opcode, ACTION_LOGIN, AppConstants.bslSig);
	}

	public void connectOutbound(String host, String opValue) {
		fetchSettings(host, opValue, ACTION_CALL, AppConstants.serviceSignalType);
	}

	public void register(String username, String password, String opcode, String secret, String outbound, String sipHost,
			String command, String transport, String dataType) {
		this.username = username;
		this.password = password;
		this.opcode = opcode;
		this.outbound = outbound;
		this.sipHost = sipHost;
		// CallConfig is filled with this transport and network type before the registration is
		// built.
		loadConfig(transport, dataType);
		// Unregisters and closes any previous registration before the new one replaces it.
		reset();
		registration = new SipRegistration(username, password, sipHost, outbound, command, secret, this, opcode, this);
		registration.dialog.b();
	}

	public void makeCall(final String number) {
		// Releasing first hangs up any earlier call; a balance query follows if a call object
		// existed.
		releaseCall();
		final SipCall c = new SipCall(username, password, sipHost, outbound, opcode, this, this);
		// The thread dials through the local c, so a later makeCall or hangup that replaces or
		// clears the field does not redirect it.
		call = c;
		new Thread(new Runnable() {
			public void run() {
				try {
					c.dial(number);
				} catch (Exception e) {
					// Any exception while dialing is reported as status 3026, which also starts a
					// balance query in callStatusCallback.
					callStatusCallback(3026, 3022, "Call Failed");
				}
			}
		}).start();
	}

	public void hangup() {
		releaseCall();
	}

	public void releaseCall() {
		SipCall c = call;
		// The field is cleared before hanging up, so isInCall turns false at once and a repeated
		// release finds no call.
		call = null;
		if (c != null && c.isActive()) {
			try {
				c.hangUp();
			} catch (Exception e) {
			}
		}
		// A balance query follows whenever a call object existed, active or not.
		if (c != null)
			queryBalance();
		audioRouter.restoreAudio();
		// Unmutes the microphone so a mute does not carry over into the next call.
		setMute(false);
	}

	public void reset() {
		if (registration != null) {
			registration.unregister();
			registration.close();
			registration = null;
		}
	}

	public void reinitialize() {
		if (fetch != null)
			fetch.sipStack.a();
		if (balance != null)
			balance.sipStack.a();
		// Both fields are cleared even if they were already null, so a later query builds fresh
		// listeners.
		fetch = null;
		balance = null;
	}

	public void setMute(boolean on) {
		audioRouter.audioManager.setMicrophoneMute(on);
	}

	public void setSpeaker(boolean on) {
		audioRouter.audioManager.setSpeakerphoneOn(on);
	}

	public void toggleBluetooth() {
		BluetoothHelper.init(this);
		// Flips the stored SCO state and applies the new value to both BluetoothHelper and
		// AudioManager, so the two stay in step.
		audioRouter.bluetoothScoActive = !audioRouter.bluetoothScoActive;
		BluetoothHelper.setScoOn(audioRouter.bluetoothScoActive);
		audioRouter.audioManager.setBluetoothScoOn(audioRouter.bluetoothScoActive);
	}

	public boolean isInCall() {
		return call != null && call.isActive();
	}

	// ---- work

	/** The call settings stored at login (StartActivity / CallLandingActivity) plus this registration's network. */
	void loadConfig(String transport, String dataType) {
		SharedPreferences p = getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE);
		CallConfig c = CallConfig.getInstance();
		String sig = p.getString(AppConstants.networkModeJson, "");
		// A stored value with fewer than three colon-separated fields, as when nothing is stored,
		// keeps the previous mediaConfig.
		if (sig.split(":").length >= 3)
			c.mediaConfig = sig;
		c.transportMode = transport;
		c.networkType = dataType;
		c.simOpCode = SipUtils.getSimOperatorCode(this);
		c.vadEnabled = p.getBoolean(AppConstants.vadFromOmsKey, c.vadEnabled);
		c.stunEnabled = p.getBoolean(AppConstants.stunFromOmsKey, c.stunEnabled);
		// Only the first comma-separated value is used, e.g. "30,40" gives "30"; with nothing
		// stored, the default "20," yields "20".
		c.udpPtime = p.getString(AppConstants.protocolVersionAlt, c.udpPtime + ",").split(",")[0];
		c.udpPortCount = p.getInt(AppConstants.omsUdpCountKey, c.udpPortCount);
		c.udpSpPortCount = p.getInt(AppConstants.omsUdpSpCountKey, c.udpSpPortCount);
		c.sslPtime = p.getInt(AppConstants.spmHttpPingTimeKey, c.sslPtime);
		c.sslSockCount = p.getInt(AppConstants.tcdSockIncKey, c.sslSockCount);
		c.tcpPtime = p.getInt(AppConstants.tcpPingTimeKey, c.tcpPtime);
		c.tcpSockCount = p.getInt(AppConstants.tcpSockIncKey, c.tcpSockCount);
		c.tcpPortCount = p.getInt(AppConstants.omsTcpCountKey, c.tcpPortCount);
	}

	/**
	 * OPTIONS to host with the service code as the request user; the reply comes to udpFetchCallback,
	 * its media configuration header to mediaConfig first.
	 */
	void fetchSettings(final String host, final String code, String action, int signal) {
		fetchAction = action;
		fetchSignal = signal;
		// Any earlier fetch or balance stack is shut down first, so only this request's stack
		// stays open.
		reinitialize();
		final String user = getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE).getString("PREF_USER_NAME", "");
		// The domain drops the port, e.g. "name:5060" gives "name"; the full host string is the
		// destination the stack sends to.
		final String domain = host.split(":")[0];
		final UdpFetchListener l = fetch = new UdpFetchListener(this);
		l.sipStack.a(new org.a.d.a.b(host));
		new Thread(new Runnable() {
			public void run() {
				new org.a.d.h.h(l.sipStack, org.a.d.f.f.a(l.sipStack, "OPTIONS", new org.a.d.a.b(code, domain),
						new org.a.d.a.a_2(user + "@" + domain)), new org.a.d.h.i() {
							public void a(org.a.d.h.h t) {
								l.a(t);
							}

							public void a(org.a.d.h.h t, org.a.d.f.e r) {
								l.a(t, r);
							}

							public void b(org.a.d.h.h t, org.a.d.f.e r) {
								// The sig header is stored before the listener handles the success
								// reply, so udpFetchCallback can add it to omsSettings.
								mediaConfig = r.get("sig");
								l.b(t, r);
							}

							public void c(org.a.d.h.h t, org.a.d.f.e r) {
								l.c(t, r);
							}
						}).a();
			}
		}).start();
	}

	/** INFO as the registered user; the reply comes to udpBalanceCallback. */
	void queryBalance() {
		// Without the outbound proxy that register sets there is nowhere to send the INFO, so no
		// query is made.
		if (outbound.isEmpty())
			return;
		// A balance query that is still open is shut down before this one replaces it.
		if (balance != null)
			balance.sipStack.a();
		final UdpBalanceListener l = balance = new UdpBalanceListener(this);
		final String domain = sipHost, user = username;
		l.sipStack.a(new org.a.d.a.b(outbound));
		new Thread(new Runnable() {
			public void run() {
				new org.a.d.h.h(l.sipStack, org.a.d.f.f.a(l.sipStack, "INFO", new org.a.d.a.b(domain),
						new org.a.d.a.a_2(user + "@" + domain)), l).a();
			}
		}).start();
	}

	/**
	 * Sends a base64url DNS query to ip ("host:port") over UDP and reports the first answer string:
	 * on the login screen as sipDnsSig, and for sendFetch also on the call screen as callDnsSig.
	 */
	void dnsQuery(final String ip, final String packet, final boolean toCall) {
		new Thread(new Runnable() {
			public void run() {
				String answer = "service not reachable !";
				try (DatagramSocket s = new DatagramSocket()) {
					// The query comes as base64url text and is decoded to raw bytes;
					// lastIndexOf(':') splits host from port.
					byte[] q = Base64.getUrlDecoder().decode(packet);
					int colon = ip.lastIndexOf(':');
					// With no reply within 5 seconds, receive throws. Like any other failure, this
					// leaves answer at its "service not reachable !" default, which is still
					// broadcast.
					s.setSoTimeout(5000);
					s.send(new DatagramPacket(q, q.length, InetAddress.getByName(ip.substring(0, colon)),
							Integer.parseInt(ip.substring(colon + 1).trim())));
					DatagramPacket r = new DatagramPacket(new byte[4096], 4096);
					s.receive(r);
					byte[] reply = new byte[r.getLength()];
					System.arraycopy(r.getData(), 0, reply, 0, reply.length);
					String text = DnsHelper.answerText(reply);
					if (text != null)
						answer = new JSONArray(text).getString(0);
				} catch (Exception e) {
				}
				send(ACTION_LOGIN, AppConstants.sipDnsSig, 0, "udpresponse", answer);
				if (toCall)
					send(ACTION_CALL, AppConstants.callDnsSig, 0, "sig_reason", answer);
			}
		}).start();
	}

	// ---- SipCallBack

	public void registrationCallback(int statusCode, String status, String balance) {
		// Status 3010 is reported with the reason "Registered"; any other status passes the
		// stack's text through.
		send(ACTION_LOGIN, AppConstants.serviceSignalType, statusCode, "sig_reason", statusCode == 3010 ? "Registered" : status,
				"balance", balance);
		if (statusCode == 3010 && (balance == null || balance.isEmpty()))
			queryBalance();
	}

	public void callStatusCallback(int statusCode, int reasonCode, String status) {
		Intent i = new Intent(ACTION_CALL).setPackage(getPackageName());
		i.putExtra("Signal_type", AppConstants.callSignalType);
		// sig_status carries reasonCode, while SIG_CALL_STATUS carries statusCode.
		i.putExtra("sig_status", reasonCode);
		i.putExtra("SIG_CALL_STATUS", statusCode);
		i.putExtra("sig_reason", status);
		sendBroadcast(i);
		// Status 3026, which makeCall also sends when dialing throws, refreshes the balance.
		if (statusCode == 3026)
			queryBalance();
	}

	public void udpFetchCallback(int statusCode, String si, String nr, String ft, String ptime, String dbver, String btype) {
		String json = null;
		// Only status 3000 builds the settings JSON; any other status broadcasts a null
		// udpresponse. The footer fills both wifi and data, and a ptime of "20" becomes "20,20" in
		// values and tcpptime.
		if (statusCode == 3000) {
			try {
				JSONObject oms = new JSONObject().put("wifi", ft).put("data", ft).put("values", ptime + "," + ptime)
						.put("tcpptime", ptime + "," + ptime).put("sig", mediaConfig);
				json = new JSONObject().put("sip", nr).put("header", si).put("footer", ft).put("dbver", dbver)
						.put("balSetup", btype).put("omsSettings", oms.toString()).toString();
			} catch (Exception e) {
			}
		}
		// Goes to whichever screen and signal type the last fetchSettings recorded.
		send(fetchAction, fetchSignal, statusCode, "udpresponse", json);
	}

	public void udpSmOutCallback(int statusCode, String status) {
		send(ACTION_CALL, AppConstants.callDnsSig, statusCode, "sig_reason", status);
	}

	public void udpBalanceCallback(int statusCode, String balance) {
		// Only status 4000 is forwarded; other balance results are dropped without a broadcast.
		if (statusCode == 4000)
			send(ACTION_LOGIN, AppConstants.serviceSignalType, statusCode, "balance", balance);
	}
}
