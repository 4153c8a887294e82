/*
 * The constructor cleans up the transport and server address, builds its own stack and a g dialog
 * with this object as handler. It then passes command, secret, opcode, the fourth config field,
 * the device id and the network type to the static g.a. Results arrive through a and b, which
 * record the received address and report through registrationCallback. a reports code 3010 with a
 * balance string, and b reports a code mapped from the status text. unregister and close clear
 * running so that later b calls are dropped.
 */
package com.selsafen.sip.media.iqdialer.sip;

import android.content.Context;

import java.util.Arrays;

import com.selsafen.sip.media.iqdialer.logging.LogTag;
import com.selsafen.sip.media.iqdialer.logging.LogTagFactory;
import com.selsafen.sip.media.iqdialer.service.CallConfig;
import com.selsafen.sip.media.iqdialer.utils.DnsHelper;
import com.selsafen.sip.media.iqdialer.utils.SipUtils;

import org.a.d.c.g;
import org.a.d.c.h;
import org.a.d.g.f;

public class SipRegistration implements h {

	public g dialog;
	f sipStack;
	
	SipCallBack callback;
	
	LogTag logger = LogTagFactory.create(SipRegistration.class);

	boolean running = true;
	String username;
	String password;
	String domain;
	String opcode;
	String serverAddress;
	String command;
	String deviceId = "";
	String secret;
	
	String networkType;
	String protocolConfig;
	
	Context context = null;
	/**
	 * Starts as two zero addresses. a and b replace it with the Via received value and append
	 * response.F().a() when response.E() is true.
	 */
	String receivedAddress = "0.0.0.0,0.0.0.0";
	
	/**
	 * Each constructor overwrites this field with the CallConfig transportMode. SipCall uses protocols
	 * to pick its single transport.
	 */
	public static String transportMode = "tcp";
	public static String[] protocols = { "tls", "udp", "tcp" };

	public SipRegistration(final String username, final String password, final String domain, String serverAddress, String command,
			 String secret,SipCallBack callback,final String opcode,Context ctx) {
		
		this.username = username;
		this.password = password;
		this.domain = domain;
		this.opcode = opcode;
		this.serverAddress = serverAddress.trim().replace(" ","");
		this.command=command;
		transportMode=CallConfig.getInstance().transportMode.trim().replace(" ","");
		networkType = CallConfig.getInstance().networkType;
		this.secret=secret;
		this.context = ctx;
		protocolConfig = CallConfig.getInstance().mediaConfig;
		
		// Fall back to a default configuration when the server one is incomplete
		if (protocolConfig.split(":").length < 4) {

			protocolConfig = "udp:001:ccxxx:16:151";
		}

		this.callback=callback;
		
		final org.a.d.a.b sipDomain = new org.a.d.a.b(domain);
        final org.a.d.a.a_2 addressOfRecord = new org.a.d.a.a_2(username + "@" + domain);
        final org.a.d.a.a_2 contactUri = new org.a.d.a.a_2(username + "@" + domain);

        try {

			// deviceId stays empty if the lookup throws.
			deviceId = DnsHelper.getAndroidId(context);

        } catch (Exception ex) {

        }
		
		String[] singleprotocol = {transportMode};

		if (!Arrays.asList(protocols).contains(transportMode)) {
			singleprotocol = new String[] { "udp" };
		}

		// An address that does not match SipUtils.hostPortPattern is replaced by a fixed
		// host:port.
		if(!SipUtils.hostPortPattern.matcher(this.serverAddress).matches()) {
			
			this.serverAddress = "8.8.8.8:443";
		}
		
		sipStack = new f(DnsHelper.getLocalIpAddress(), SipUtils.nextPort(), singleprotocol);
		
		sipStack.a(new org.a.d.a.b(this.serverAddress));
		
        dialog = new g(sipStack, sipDomain, addressOfRecord, contactUri, username, password,this);


        // Index 3 of protocolConfig is in range because of the fallback above.
        g.a(
                this.command,
                this.secret, 
                this.opcode,
                protocolConfig.split(":")[3],
                deviceId,
                networkType);
	}
	
	/**
	 * Clears running so later b calls return without reporting, sets dialog.q to false and calls
	 * dialog.a(). close instead calls a() on this object's own stack.
	 */
	public final void unregister() {

		this.running = false;
		this.dialog.q=false;
		this.dialog.a();

	}
	
	public final void close() {

		this.running = false;
		sipStack.a();

	}
	

	/**
	 * Always reports 3010 with status, because balance parsing and address capture each have their
	 * own empty catch. When both headers are present, the Balance header is read second and its
	 * value is used.
	 */
	@Override
	public void a(final String status, final org.a.d.f.e response) {
		
		String balance = "";

		try {
			
			if (response.toString().contains("200 OK") && response.d("iTelSwitchPlus")) {
				
				// Expects the limit in the third space-separated word, so "a b Total-Limit=12.50"
				// gives "$ 12.50". Fewer words give no balance here; the Balance header below is still read.
				String[] balString = response.e("iTelSwitchPlus").e().trim().split(" ");

				if(balString.length > 2 && balString[2].contains("Total-Limit=")) {
					
					String totalLimit = balString[2];

					totalLimit = totalLimit.replaceAll("[^.0-9]", "");

					balance = "$ " + totalLimit;					
					
				}

			} 
			
			// Spaces are removed and then every character other than digits and dots, so "12.5
			// USD" becomes "$ 12.5".
			if (response.toString().contains("200 OK") && response.d("Balance")) {
				
				String balanceHeader = response.e("Balance").e().trim();

				balanceHeader = balanceHeader.replace(" ", "");

				balanceHeader = balanceHeader.replaceAll("[^.0-9]", "");

				balance = "$ " + balanceHeader;

			}

		} catch (Exception ex) {

		}

		try {

			if (response.d("Via") && response.v().b("received")) {
				receivedAddress = response.v().a("received");
			}

			if (response.E()) {
				receivedAddress = receivedAddress + "," + response.F().a();
			}

		} catch (Exception ex) {
			
		}

				
		callback.registrationCallback(3010, status, balance);

		
	
	}

	/**
	 * Returns silently after unregister or close. Otherwise the status text maps to a code,
	 * checked in order: 403 or 404 gives 3011, then 520, 521, 522, 523 and 525 map to themselves,
	 * 487 or timeout gives 3012, 500 gives 3020, and anything else gives 3021. Matching is by
	 * substring, so "408 Request Timeout" gives 3012 and "503 Service Unavailable" gives 3021.
	 */
	@Override
	public void b(final String status, final org.a.d.f.e response) {
		
		if (!running) {
			return;
		}

		try {

			if (response.d("Via") && response.v().b("received")) {
				receivedAddress = response.v().a("received");
			}

			if (response.E()) {
				receivedAddress = receivedAddress + "," + response.F().a();
			}

		} catch (Exception ex) {
			
		}


        int code = 0;

		if (status.contains("403") || status.startsWith("403") || status.startsWith("404") || status.contains("404")) {
			
			code = 3011;
			
		} else if (status.contains("520")) {
			
			code = 520;

		} else if (status.contains("521")) {
			
			code = 521;

		} else if (status.contains("522")) {
			
			code = 522;

		} else if (status.contains("523")) {
			
			code = 523;

		} else if (status.contains("525")) {
			
			code = 525;

		} else if (status.contains("487") || status.contains("Timeout") || status.contains("timeout")) {
			
			code = 3012;

		}else if(status.contains("500")) {
			
			code = 3020;
			
		}else {
			
			code = 3021;
			
		}		
		
		callback.registrationCallback(code, status, "");

	}
}
