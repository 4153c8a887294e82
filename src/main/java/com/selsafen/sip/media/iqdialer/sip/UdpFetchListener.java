/*
 * Passes service fields from a response to udpFetchCallback. The constructor builds its own stack
 * on a fresh local port and calls c("tcp") on it. b reads six header values and reports them with
 * 3000, a(session) reports 3002 and c reports 3001 with every field null; a(session, response)
 * does nothing.
 */
package com.selsafen.sip.media.iqdialer.sip;

import com.selsafen.sip.media.iqdialer.logging.LogTag;
import com.selsafen.sip.media.iqdialer.logging.LogTagFactory;
import com.selsafen.sip.media.iqdialer.utils.DnsHelper;
import com.selsafen.sip.media.iqdialer.utils.SipUtils;

import org.a.d.g.f;
import org.a.d.h.h;
import org.a.d.h.i;

public class UdpFetchListener implements i {

	
	public f sipStack; 

    public org.a.d.a.a_2  serviceUri = new org.a.d.a.a_2("servicecode@voip.example");
    
    SipCallBack callback;

    LogTag logger = LogTagFactory.create(UdpFetchListener.class);

	public UdpFetchListener(SipCallBack callback) {
       
        this.callback = callback;

        this.sipStack = new f(DnsHelper.getLocalIpAddress(), SipUtils.nextPort());
        this.sipStack.c("tcp");

    }

	@Override
	public final void a(final h session) {
		
	
		callback.udpFetchCallback(3002, null, null, null, null, null, null);

	}

	@Override
	public final void a(final h session, final org.a.d.f.e response) {
		
	}

	/**
	 * The "hd" header is passed as the nr argument. There is no try block here, so an exception
	 * while reading any header leaves b before the callback runs.
	 */
	@Override
	public final void b(final h session, final org.a.d.f.e response) {
		
		String si =	response.e("si").e();
		String nr =	response.e("hd").e();
		String ft =	response.e("ft").e();
		String ptime =	response.e("ptime").e();
		String dbver =	response.e("dbver").e();
		String btype =	response.e("btype").e();

		callback.udpFetchCallback(3000, si, nr, ft, ptime, dbver, btype);

	}

	@Override
	public final void c(final h session, final org.a.d.f.e response) {
		
		callback.udpFetchCallback(3001, null, null, null, null, null, null);

	}

}
