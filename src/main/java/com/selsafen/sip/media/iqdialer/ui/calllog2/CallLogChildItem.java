package com.selsafen.sip.media.iqdialer.ui.calllog2;

/**
 * Row data for CallLogChildAdapter, which leaves contactName unused.
 */
public final class CallLogChildItem {
    public String date;
    public String contactName;
    public String duration;
    public String number;
}
