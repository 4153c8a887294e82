package com.selsafen.sip.media.iqdialer.ui.calllog2;

/**
 * Row data for CallLogAdapter and CallLogDetailAdapter. A slot of "1" adds no suffix to the name.
 */
public final class CallLogEntry {
    public String date;
    public String label;
    public String name;
    public String number;
    public String slot;
    public String time;
}
