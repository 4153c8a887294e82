/*
 * Places an outgoing call and runs its audio from the overridden handlers. The constructor
 * replaces the static sipStack that all instances share, then builds a g dialog and a first offer.
 * dial builds a fresh offer, adds header fields derived from serverConfig, hands the request to a
 * new session and sleeps before calling dialog.b(). The overridden a, b, c, d and e handlers
 * report status through SipCallBack and then start or stop the media stream, whose class is chosen
 * by tokens in serverConfig. callStarted and mediaStream hold the per-call media state that
 * startMediaStream sets and stopMedia clears.
 */
package com.selsafen.sip.media.iqdialer.sip;

import android.content.Context;
import android.os.Build;

import com.selsafen.sip.media.iqdialer.call.BluetoothHelper;
import com.selsafen.sip.media.iqdialer.call.RtpSession;
import com.selsafen.sip.media.iqdialer.altrelay.AltRelayCall;
import com.selsafen.sip.media.iqdialer.rtp.codec.Codec;
import com.selsafen.sip.media.iqdialer.rtp.codec.CodecRegistry;
import com.selsafen.sip.media.iqdialer.dualrelay.DualRelayCall;
import com.selsafen.sip.media.iqdialer.call.http.HttpAudioStream;
import com.selsafen.sip.media.iqdialer.call.net.SslAudioSession;
import com.selsafen.sip.media.iqdialer.call.plain.PlainAudioStream;
import com.selsafen.sip.media.iqdialer.receive.UdpAudioChannel;
import com.selsafen.sip.media.iqdialer.send.PacedUdpStream;
import com.selsafen.sip.media.iqdialer.send.UdpSendStream;
import com.selsafen.sip.media.iqdialer.sslcall.SslPlainAudioSession;
import com.selsafen.sip.media.iqdialer.transport.tunnel.TunnelAudioChannel;
import com.selsafen.sip.media.iqdialer.logging.LogTag;
import com.selsafen.sip.media.iqdialer.logging.LogTagFactory;
import com.selsafen.sip.media.iqdialer.service.CallConfig;
import com.selsafen.sip.media.iqdialer.utils.DnsHelper;
import com.selsafen.sip.media.iqdialer.utils.SipUtils;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import org.a.c.i;
import org.a.d.c.g;
import org.a.d.g.f;
import org.a.f.m;

public final class SipCall extends org.a.d.c.c implements org.a.d.c.d {
	LogTag logger = LogTagFactory.create(SipRegistration.class);

	public RtpSession mediaStream = null;

	/**
	 * Static, so every SipCall shares one stack. Each constructor calls a() on the previous stack
	 * before replacing it, and stopMedia calls a() on whichever stack is current.
	 */
	public static f sipStack;

	g dialog;

	org.a.d.a.a_2 addressOfRecord;
	org.a.d.a.a_2 contactUri;

	Context context = null;
	/**
	 * Overwritten in dial before any header uses it.
	 */
	String callTag = "4048";
	String domain;
	String username;
	String password;
	String outboundProxy;

	protected org.a.d.c.e session = null;

	String opcode;
	String networkCode;
	String transportMode;
	String contactUser;
	String serverConfig;
	SipCallBack callback;
	String sdp;

	/**
	 * Guards startMediaStream so that several handlers firing for one call start only one stream;
	 * stopMedia clears it.
	 */
	boolean callStarted = false;

	public SipCall(String username, String password, String domain, String outboundProxy, String opcode,
			SipCallBack callback, Context ctx) {

		this.username = username;
		this.password = password;
		this.domain = domain;
		this.outboundProxy = outboundProxy;
		this.opcode = opcode;
		this.callback = callback;
		this.context = ctx;
		this.serverConfig = CallConfig.getInstance().mediaConfig;
		this.networkCode = CallConfig.getInstance().simOpCode;

	    this.transportMode = CallConfig.getInstance().transportMode.trim().replace(" ", "");
	    
		org.a.d.a.b toUri = new org.a.d.a.b(this.domain);

		this.addressOfRecord = new org.a.d.a.a_2(username + "@" + this.domain);
		this.contactUri = new org.a.d.a.a_2(username + "@" + this.domain);
		// Removes every "OTP" from the username to form the contact user, so "OTP1234" becomes
		// "1234"; the address of record keeps the full name.
		this.contactUser = this.username.replace("OTP", "");
		this.contactUri.a = this.contactUser;

		if (SipCall.sipStack != null) {

			SipCall.sipStack.a();

		}

		// Fall back to a default configuration when the server one is incomplete
		if (serverConfig.split(":").length < 4) {

			// Any value with fewer than four colon-separated fields is replaced, which keeps the
			// later [3] index reads in range. String.split drops trailing empty fields, so
			// "a:b:c:" also counts as three and is replaced.
			this.serverConfig = "udp:001:ccxxx:16:151";

		}

		String[] singleprotocol = { transportMode };

		// After whitespace is removed, only "tls", "udp" or "tcp" from SipRegistration.protocols
		// is kept; anything else, such as "sctp", becomes "udp".
		if (!Arrays.asList(SipRegistration.protocols).contains(transportMode)) {

			singleprotocol = new String[] { "udp" };

		}

		SipCall.sipStack = new f(DnsHelper.getLocalIpAddress(), SipUtils.nextPort(), singleprotocol);
		this.dialog = new g(SipCall.sipStack, toUri, this.addressOfRecord, this.contactUri, username,
				this.password, null);

		SipCall.sipStack.a(new org.a.d.a.b(this.outboundProxy));

		// Builds an initial offer listing every supported codec; dial rebuilds the offer before
		// sending it.
		this.buildSdp(null);

	}

	/**
	 * Starts sdp from an i built from user@domain and the local IP, then appends one audio section
	 * on a new port from SipUtils.nextPort(), so each call claims a fresh port. A null listener
	 * offers every supported codec, and a non-null one offers only its codec.
	 */
	private void buildSdp(final CodecRegistry.Listener listener) {

		i offer = new i(username + "@" + domain, DnsHelper.getLocalIpAddress());

		int audioRtpPort = SipUtils.nextPort();

		this.sdp = offer.toString();

		this.addMediaSection("audio", audioRtpPort, listener);
	}

	/**
	 * Rebuilds an i from sdp, adds one media section and writes sdp back, so sdp must already hold
	 * the base text. Every rtpmap uses clock rate 8000, and payload type 101 is always appended as
	 * telephone-event with fmtp "0-15". A listener with payloadType 8 gives the format list 8 then
	 * 101.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void addMediaSection(final String type, final int port, final CodecRegistry.Listener listener) {

		i offer = new i(sdp);

		Vector mediaFormats = new Vector();

		Vector attrs = new Vector();

		// Without a negotiated codec, offer every supported one
		if (listener == null) {

			for (final int id : CodecRegistry.supportedCodecIds()) {

				final Codec codec = CodecRegistry.getCodec(id);

				mediaFormats.add(String.valueOf(id));

				attrs.add(new org.a.c.a_2("rtpmap",
						String.format("%d %s/%d", id, codec.getEncodingName(), 8000)));

			}

		} else {

			mediaFormats.add(String.valueOf(listener.payloadType));

			attrs.add(new org.a.c.a_2("rtpmap", String.format("%d %s/%d", listener.payloadType,
					listener.codec.getEncodingName(), 8000)));

		}

		final int dtmfPayloadType = 101;
		mediaFormats.add(String.valueOf(dtmfPayloadType));
		attrs.add(new org.a.c.a_2("rtpmap",
				String.format("%d telephone-event/%d", dtmfPayloadType, 8000)));
		attrs.add(new org.a.c.a_2("fmtp", String.format("%d 0-15", dtmfPayloadType)));

		final org.a.c.d md = new org.a.c.d(type, port, "RTP/AVP", mediaFormats);

		offer.a(new org.a.c.c(md, null, attrs));
		this.sdp = offer.toString();

	}

	/**
	 * Builds an i from session.c(), picks a codec from it and re-offers sdp limited to that codec
	 * through session.a. It then takes the codec and packet time from session.b(), the address
	 * from the first i's d field and the port from its audio media line. Any exception leaves the
	 * port at 0, so no stream starts and a later handler can try again. The first matching
	 * serverConfig token, checked in the order shown, picks the stream class, and UdpAudioChannel
	 * is used when none match.
	 */
	@SuppressWarnings("rawtypes")
	private void startMediaStream() {

		CodecRegistry.Listener codec = null;
		int packetTime = 0;
		int audioLocalRtpPort = 0;
		String ipaddress = "";

		try {

			i sessionDescription = new i(session.c());

			codec = CodecRegistry.getCodecFromSdp(sessionDescription);

			// Replaces sdp with a single-codec offer on a new port before passing it to session.a.
			buildSdp(codec);
			session.a(sdp);

			i answerDescription = new i(session.b());

			codec = CodecRegistry.getCodecFromSdp(answerDescription);

			packetTime = answerDescription.a("audio").a.b();

			ipaddress = new m(sessionDescription.d.toString()).v().v().w();

			Vector mediaDescriptions = sessionDescription.g;

			for (final Enumeration I = mediaDescriptions.elements(); I.hasMoreElements();) {

				final org.a.c.c mediaDescription_in = (org.a.c.c) I.nextElement();

				final org.a.c.d md = mediaDescription_in.a;

				// If several audio lines exist, the port of the last one is used.
				if (md.a().equals("audio")) {

					audioLocalRtpPort = md.b();

				}

			}

		} catch (final Exception e) {

			e.printStackTrace();

		}

		// A zero port means parsing failed. callStarted stops the ringing, in-progress and
		// connected handlers from each creating a stream.
		if (audioLocalRtpPort > 0 && !callStarted) {

			callStarted = true;

			if(serverConfig.contains("tcp")) {
				mediaStream = new SslAudioSession(context, ipaddress, audioLocalRtpPort, packetTime, codec);
			}else if(serverConfig.contains("aup")) {
				mediaStream = new AltRelayCall(context, ipaddress, audioLocalRtpPort, packetTime, codec);
			}else if(serverConfig.contains("asp")) {
				mediaStream = new DualRelayCall(context, ipaddress, audioLocalRtpPort, packetTime, codec);
			}else if(serverConfig.contains("tht")) {
				mediaStream = new HttpAudioStream(context, ipaddress, audioLocalRtpPort, packetTime, codec);
			}else if(serverConfig.contains("tsm")) {
				mediaStream = new TunnelAudioChannel(context, ipaddress, audioLocalRtpPort, packetTime, codec);
			}else if(serverConfig.contains("tcd")) {
				mediaStream = new PlainAudioStream(context, ipaddress, audioLocalRtpPort, packetTime, codec);
			}else if(serverConfig.contains("dsl")) {
				mediaStream = new SslPlainAudioSession(context, ipaddress, audioLocalRtpPort, packetTime, codec);
			}else if(serverConfig.contains("usp")) {
				mediaStream = new UdpSendStream(context, ipaddress, audioLocalRtpPort, packetTime, codec);
			}else if(serverConfig.contains("unp")) {
				mediaStream = new PacedUdpStream(context, ipaddress, audioLocalRtpPort, packetTime, codec);
			}else {
				mediaStream = new UdpAudioChannel(context, ipaddress, audioLocalRtpPort, packetTime, codec);
			}

			mediaStream.startSession();

		}

	}

	/**
	 * Clears callStarted so a later call can start a new stream, sets dialog.q to false and calls
	 * a() on the static sipStack. mediaStream is set to null after stopSession, so a second
	 * stopMedia skips the stop.
	 */
	private void stopMedia() {
		
		callStarted = false;
		
		this.dialog.q=false;
		SipCall.sipStack.a();
		
		if (mediaStream != null) {

			mediaStream.stopSession();
			mediaStream = null;

		}

	}

	/**
	 * Builds a request to number@domain with a fresh all-codec offer, creates a new session with
	 * this object as handler, adds eight header fields and passes the request to session.a. It
	 * then blocks the calling thread for two seconds before calling dialog.b().
	 */
	public final void dial(final String number) {

		BluetoothHelper.init(context);

		final String callId = sipStack.b(contactUri.b.a());

		org.a.d.a.a_2 contactToUri = new org.a.d.a.a_2(callId);

		org.a.d.a.b toUri = new org.a.d.a.b(number, this.domain);

		org.a.d.a.a_2 to = new org.a.d.a.a_2(number + "@" + this.domain);

		buildSdp(null);

		org.a.d.f.e request = org.a.d.f.f.a(sipStack, toUri, to, contactUri, contactToUri, this.sdp);

		session = new org.a.d.c.e(sipStack, this.contactUri, this.username, this.password, this);

		String idnt = "";

		int tram = CallConfig.getInstance().tram;
		int sample = CallConfig.getInstance().sample;

		// networkCode "na" gives the prefix "aw" and any other value gives "ad". The suffix is
		// "exx5" when serverConfig contains "tcp" and "dxx5" otherwise, so the default config with
		// "na" gives "awdxx5". If the block throws, the empty catch can leave callTag at "5" and
		// idnt empty.
		callTag = "5";
		String networkType = CallConfig.getInstance().networkType;

		try {

			if (networkCode.equals("na")) {

				if (serverConfig.contains("tcp")) {
					callTag = "aw" + "exx5";
				} else {
					callTag = "aw" + "dxx5";
				}

			} else {
				if (serverConfig.contains("tcp")) {
					callTag = "ad" + "exx5";
				} else {
					callTag = "ad" + "dxx5";
				}
			}

			idnt = DnsHelper.getAndroidId(context);

		} catch (Exception ex) {

		}

		org.a.d.e.m mparamHeader = null;
		// mparam joins fields 1 and 2 of serverConfig, a transport suffix, field 3, opcode and
		// callTag with colons. The suffix comes from the first token found in the order tcp, ssh,
		// tht, asp, aup, tsm, tcd, dsl, usp, unp, which differs from the order startMediaStream
		// uses. With tram 3, "tcp" gives "+tr60", "tht" gives "+tr163+ib103+ht50&0", "asp" and
		// "aup" give "+tr60+au", "tcd" uses sample instead, and "usp" or "unp" give "+sp". The
		// default "udp:001:ccxxx:16:151" matches none and gives "001:ccxxx:16:" followed by opcode
		// and callTag.
		if (serverConfig.contains("tcp")) {

			mparamHeader = new org.a.d.e.m("mparam", serverConfig.split(":")[1] + ":" + serverConfig.split(":")[2] + "+tr" + (tram * 20) + ":"
					+ serverConfig.split(":")[3] + ":" + opcode + ":" + callTag);

		} else if (serverConfig.contains("ssh")) {

			mparamHeader = new org.a.d.e.m("mparam", serverConfig.split(":")[1] + ":" + serverConfig.split(":")[2] + "+tr" + (tram * 20) + ":"
					+ serverConfig.split(":")[3] + ":" + opcode + ":" + callTag);

		}else if(serverConfig.contains("tht")) {
			
			mparamHeader = new org.a.d.e.m("mparam", serverConfig.split(":")[1] + ":" + serverConfig.split(":")[2]
                    + "+tr" + (tram * 20 + 103) + "+ib103+ht50&0:" + serverConfig.split(":")[3] + ":" + opcode + ":"
                    + callTag);
			
		}else if(serverConfig.contains("asp")) {
			
			mparamHeader = new org.a.d.e.m("mparam", serverConfig.split(":")[1] + ":" + serverConfig.split(":")[2]
                    + "+tr" + (tram * 20 )+"+au:" + serverConfig.split(":")[3] + ":" + opcode + ":"
                    + callTag);
			
		}else if(serverConfig.contains("aup")) {
			
			mparamHeader = new org.a.d.e.m("mparam", serverConfig.split(":")[1] + ":" + serverConfig.split(":")[2]
                    + "+tr" + (tram * 20 )+"+au:" + serverConfig.split(":")[3] + ":" + opcode + ":"
                    + callTag);
			
		}else if(serverConfig.contains("tsm")) {
			
			mparamHeader = new org.a.d.e.m("mparam", serverConfig.split(":")[1] + ":" + serverConfig.split(":")[2]
                    + "+tr" + (tram * 20 )+":" + serverConfig.split(":")[3] + ":" + opcode + ":"
                    + callTag);
			
		}else if(serverConfig.contains("tcd")) {
			
			mparamHeader = new org.a.d.e.m("mparam", serverConfig.split(":")[1] + ":" + serverConfig.split(":")[2]
                    + "+tr" + (sample * 20)+":" + serverConfig.split(":")[3] + ":" + opcode + ":"
                    + callTag);
			
		}else if(serverConfig.contains("dsl")) {
			
			mparamHeader = new org.a.d.e.m("mparam", serverConfig.split(":")[1] + ":" + serverConfig.split(":")[2]
                    + "+tr" + (tram * 20 )+":" + serverConfig.split(":")[3] + ":" + opcode + ":"
                    + callTag);
			
		}else if(serverConfig.contains("usp")) {
			
			mparamHeader = new org.a.d.e.m("mparam", serverConfig.split(":")[1] + ":" + serverConfig.split(":")[2]
                    + "+sp:" + serverConfig.split(":")[3] + ":" + opcode + ":"
                    + callTag);
			
		}else if(serverConfig.contains("unp")) {
			
			mparamHeader = new org.a.d.e.m("mparam", serverConfig.split(":")[1] + ":" + serverConfig.split(":")[2]
                    + "+sp:" + serverConfig.split(":")[3] + ":" + opcode + ":"
                    + callTag);
			
		} else {

			mparamHeader = new org.a.d.e.m("mparam", serverConfig.split(":")[1] + ":" + serverConfig.split(":")[2]
					 + ":"+ serverConfig.split(":")[3]
					+ ":" + opcode + ":" + callTag);

		}

		org.a.d.e.m idntHeader = new org.a.d.e.m("idnt", idnt);
		org.a.d.e.m dvHeader = new org.a.d.e.m("dv", networkType);
		org.a.d.e.m opcodeHeader = new org.a.d.e.m("opcode", opcode);
		org.a.d.e.m setidHeader = new org.a.d.e.m("setid", serverConfig.split(":")[3]);
		org.a.d.e.m buildHeader = new org.a.d.e.m("build", "5");

		org.a.d.e.m ncHeader = new org.a.d.e.m("nc", networkCode);

		org.a.d.e.m osvHeader = new org.a.d.e.m("osv", Build.VERSION.RELEASE);

		request.a(osvHeader, false);
		request.a(buildHeader, false);
		request.a(opcodeHeader, false);
		request.a(mparamHeader, false);
		request.a(setidHeader, false);
		request.a(ncHeader, false);
		request.a(idntHeader, false);
		request.a(dvHeader, false);

		session.a(request);

		try {

			Thread.sleep(2000);

		} catch (final InterruptedException e) {

			e.printStackTrace();

		}

		
		this.dialog.b();
	}

	/**
	 * Reports 3027/3015 "Connected" and starts media before calling the superclass.
	 * startMediaStream does nothing if an earlier handler already started the stream.
	 */
	@Override
	public void a(final org.a.d.c.a_2 caller, final String reason, final org.a.d.f.e response) {

		callback.callStatusCallback(3027, 3015, "Connected");

		startMediaStream();

		super.a(caller, reason, response);
	}

	/**
	 * Stores caller.a() in the static SslAudioSession.defaultUri before startMediaStream, so an
	 * SslAudioSession created during this call sees the new value.
	 */
	@Override
	public void a(org.a.d.c.a_2 caller, org.a.d.f.e response) {

		callback.callStatusCallback(3027, 3014, "Session in progress");

		SslAudioSession.defaultUri = caller.a();

		startMediaStream();

		super.a(caller, response);

	}

	/**
	 * False until dial has created a session; after that, true when session.b returns true for any
	 * of 6, 1 or 2.
	 */
	public final boolean isActive() {

		boolean callStatus = false;

		if (session != null) {

			if (session.b(6) || session.b(1) || session.b(2)) {

				callStatus = true;

			}

		}

		return callStatus;

	}

	/**
	 * Needs a prior dial, because session stays null until then; calls session.d() and then clears
	 * local media.
	 */
	public final void hangUp() {

		session.d();

		stopMedia();

	}

	/**
	 * Stops media first, then reports status 3026 with a reason code. Text matches come first
	 * ("Reset" 521, "Limit Exceed" 522, "Contact Admin" 520), then response.o().a() equal to 523
	 * or 525, and otherwise 3022. A reason "Reset by peer" therefore gives 521 even when
	 * response.o().a() is 523.
	 */
	@Override
	public void b(final org.a.d.c.a_2 caller, final String reason, final org.a.d.f.e response) {

		stopMedia();

		int rmessage = 3022;

		if (reason.contains("Reset")) {

			rmessage = 521;
			callback.callStatusCallback(3026, rmessage, reason);

		} else if (reason.contains("Limit Exceed")) {

			rmessage = 522;
			callback.callStatusCallback(3026, rmessage, reason);

		} else if (reason.contains("Contact Admin")) {

			rmessage = 520;
			callback.callStatusCallback(3026, rmessage, reason);

		} else if (response.o().a() == 523) {

			rmessage = 523;
			callback.callStatusCallback(3026, rmessage, reason);

		} else if (response.o().a() == 525) {

			rmessage = 525;
			callback.callStatusCallback(3026, rmessage, reason);

		} else {
			
			callback.callStatusCallback(3026, rmessage, reason);
		}

		super.b(caller, reason, response);
	}

	/**
	 * Reports "Ringing" with the same 3014 code as the in-progress handler and starts media.
	 */
	@Override
	public void b(final org.a.d.c.a_2 caller, final org.a.d.f.e response) {

		callback.callStatusCallback(3027, 3014, "Ringing");

		startMediaStream();

		SslAudioSession.defaultUri = caller.a();

		super.b(caller, response);
	}

	/**
	 * c, d and e each stop media and report 3026/3017; they differ only in the text "Call Cancel",
	 * "Call Closed" or "bye".
	 */
	@Override
	public void c(final org.a.d.c.a_2 caller, final org.a.d.f.e response) {

		stopMedia();

		callback.callStatusCallback(3026, 3017, "Call Cancel");

		super.c(caller, response);
	}

	@Override
	public void d(final org.a.d.c.a_2 caller, final org.a.d.f.e response) {
		
		stopMedia();

		callback.callStatusCallback(3026, 3017, "Call Closed");

		super.d(caller, response);
	}

	@Override
	public void e(final org.a.d.c.a_2 caller, final org.a.d.f.e response) {

		stopMedia();

		callback.callStatusCallback(3026, 3017, "bye");

		super.e(caller, response);
	}

}
