package com.selsafen.sip.media.iqdialer.ui.calllog2;

/**
 * Row data for CallLogAdapter and CallLogDetailAdapter. A callCount of "1" adds no suffix to the
 * name.
 */
public final class CallLogEntry {
    public String date;
    public String flag;
    public String name;
    public String number;
    public String callCount;
    public String time;
}
