package com.selsafen.sip.media.iqdialer.rtp.codec;

/**
 * Defines an interface for a codec.
 */
public interface Codec {
	/**
	 * Initializes the codec.
	 */
	public void initialize();
	
	/**
	 * @return the id of the codec
	 */
	public int getCodecId();
	
	/**
	 * @return human readable name 
	 */
	public String getCodecName();
	
	/**
	 * @return human readable encoding name
	 */
	public String getEncodingName();
	
	/**
	 * @return payload type of the codec
	 */
	public int getPayloadType();
	
	
	/**
	 * @return if discontinuous transmission  is enabled for this Codec
	 */
	public boolean isDtxEnabled();
}
