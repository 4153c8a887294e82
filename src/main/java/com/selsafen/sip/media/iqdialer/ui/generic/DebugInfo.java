/*
 * Holds network addresses and flags for diagnostics and prints them only while
 * AppSettingsActivity.loggingEnabled is true, otherwise a fixed placeholder.
 */
package com.selsafen.sip.media.iqdialer.ui.generic;

public final class DebugInfo {
    static DebugInfo instance;
    boolean showAd;
    String feedback;
    String mediaIp;
    String outIp;
    String natIp;

    public final String toString() {
        if (AppSettingsActivity.loggingEnabled)
            return "mediaIp " + this.mediaIp + "\noutIp: " + this.outIp + "\nnatIp : " + this.natIp + "\nshowad : " + this.showAd + "\nfeedback : " + this.feedback;
        else
            return "Logger false";
    }
}
