package com.selsafen.sip.media.iqdialer.rtp.codec;

/**
 * Defines the G729 codec
 */
public final class G729Codec extends CodecBase {

	/**
	 * Initializes members for G729.
	 */
	G729Codec() {
		// set defaults
		encodingName = "G729";
		codecName = "G729";
		bitrate = "8kbit";
		payloadType = 18;
		dtx = "never";
		// The fields are assigned first so that super.initialize() runs with the G729 values
		// already in place.
		super.initialize();
	}
}
