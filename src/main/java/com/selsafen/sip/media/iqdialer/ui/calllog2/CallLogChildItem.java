package com.selsafen.sip.media.iqdialer.ui.calllog2;

/**
 * Row data for CallLogChildAdapter, which leaves label unused.
 */
public final class CallLogChildItem {
    public String date;
    public String label;
    public String name;
    public String number;
}
