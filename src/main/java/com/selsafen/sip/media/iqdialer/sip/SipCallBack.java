/*
 * Callback interface the package's SIP classes use to report registration results, call status
 * with a reason code, six fetched fields and two further results, each as an integer code plus
 * strings.
 */
package com.selsafen.sip.media.iqdialer.sip;

public interface SipCallBack {

    public void registrationCallback(int statusCode,String status,String balance);

    public void callStatusCallback(int statusCode,int reasonCode,String status);

    public void udpFetchCallback(int statusCode,String si,String nr,String ft,String ptime,String dbver,String btype);

    public void udpSmOutCallback(int statusCode,String status);

    public void udpBalanceCallback(int statusCode,String balance);

}
