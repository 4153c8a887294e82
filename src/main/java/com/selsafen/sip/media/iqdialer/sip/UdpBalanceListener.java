/*
 * Turns the balance header of a response into a display string. The constructor builds its own
 * stack on a fresh local port and calls c("tcp") on it. The handlers report through
 * udpBalanceCallback: b with 4000 and the parsed balance, c with 4001 and null, and a(session)
 * with 4002 and null; a(session, response) does nothing.
 */
package com.selsafen.sip.media.iqdialer.sip;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.selsafen.sip.media.iqdialer.logging.LogTag;
import com.selsafen.sip.media.iqdialer.logging.LogTagFactory;
import com.selsafen.sip.media.iqdialer.utils.DnsHelper;
import com.selsafen.sip.media.iqdialer.utils.SipUtils;

import org.a.d.g.f;
import org.a.d.h.h;
import org.a.d.h.i;

public final class UdpBalanceListener implements i {

	public f sipStack; 
	/**
	 * Optional sign, digits, optional fraction and optional exponent; it also matches ".5".
	 */
	String numberPattern = "[-+]?[0-9]*\\.?[0-9]+(?:[eE][-+]?[0-9]+)?";
    SipCallBack callback;

    LogTag logger = LogTagFactory.create(UdpFetchListener.class);

	public UdpBalanceListener(SipCallBack callback) {
       
        this.callback = callback;

        this.sipStack = new f(DnsHelper.getLocalIpAddress(), SipUtils.nextPort());
        this.sipStack.c("tcp");

    }

	@Override
	public void a(final h session) {
			
		callback.udpBalanceCallback(4002, null);

	}

	@Override
	public void a(final h session, final org.a.d.f.e response) {
		
	}

	/**
	 * Always reports 4000, with an empty string when the header is missing, rejected or has no
	 * number, or when parsing throws.
	 */
	@Override
	public void b(final h session, final org.a.d.f.e response) {
		
		String balance = "";

		try {

			if (response.d("balance")) {

				balance = response.e("balance").e();

				// Reject error pages and error texts returned instead of a balance
				if (balance.toLowerCase().contains("html") || balance.contains("<") || balance.toLowerCase().contains("not")
						|| balance.toLowerCase().contains("invalid") || balance.toLowerCase().contains("error")
						|| balance.toLowerCase().contains("timeout")) {

					// The word checks use substrings, so any text containing "not", such as
					// "note", is also rejected.
					balance = "";

				} else {

					// Takes the first number in the text and rounds it half-up to four decimals,
					// so "balance 12.34567" becomes "$ 12.3457" and "-3" becomes "$ -3.0000".
					Pattern p = Pattern.compile(numberPattern);

					Matcher m = p.matcher(balance);

					if (m.find()) {

						balance = m.group();

					} else {

						balance = "";

					}

					if (!balance.equals("")) {

						BigDecimal bigDecimal = new BigDecimal(balance);
						bigDecimal = bigDecimal.setScale(4, BigDecimal.ROUND_HALF_UP);
						balance = "$ " + bigDecimal.toPlainString();

					} else {

						balance = "";
					}
				}

			}

		} catch (Exception ex) {

		}
		
		callback.udpBalanceCallback(4000, balance);

	}

	@Override
	public void c(final h session, final org.a.d.f.e response) {
		
		callback.udpBalanceCallback(4001, null);

	}

	public org.a.d.a.a_2 uri = null;


	public static String defaultProtocol = "tcp";
	public static String[] protocols = { "tls", "udp", "tcp" };

}
