package com.selsafen.sip.media.iqdialer.rtp.codec;

/**
 * Common fields of a codec; a subclass sets them and then calls initialize().
 */
public abstract class CodecBase implements Codec {
	protected String encodingName;
	protected String codecName;
	protected String bitrate;
	protected int payloadType;
	protected String dtx;
	private int codecId;
	private boolean dtxEnabled;

	/**
	 * Derives the codec id (its static RTP payload type) and the DTX flag from the fields.
	 */
	public void initialize() {
		codecId = payloadType;
		dtxEnabled = dtx != null && !dtx.equals("never");
	}

	public int getCodecId() {
		return codecId;
	}

	public String getCodecName() {
		return codecName;
	}

	public String getEncodingName() {
		return encodingName;
	}

	public int getPayloadType() {
		return payloadType;
	}

	public boolean isDtxEnabled() {
		return dtxEnabled;
	}
}
