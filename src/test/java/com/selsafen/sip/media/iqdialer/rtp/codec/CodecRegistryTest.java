/*
 * Checks which codec is chosen from an SDP body: the first payload type on the m=audio line that
 * the registry supports wins. The result is null when none is supported or when the only media
 * line is not audio.
 */
package com.selsafen.sip.media.iqdialer.rtp.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.a.c.i;
import org.junit.Test;

public class CodecRegistryTest {
	static i sdp(String media) {
		return new i("v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n" + media);
	}

	@Test
	public void choosesFirstSupportedCodecInOfferOrder() {
		// Payload 0 comes first but is unsupported, so 96, mapped to G729, is chosen before 101 is
		// reached.
		CodecRegistry.Listener l = CodecRegistry.getCodecFromSdp(sdp("m=audio 4000 RTP/AVP 0 96 101\r\na=rtpmap:0 PCMU/8000\r\n"
				+ "a=rtpmap:96 G729/8000\r\na=rtpmap:101 telephone-event/8000\r\n"));
		assertEquals(96, l.payloadType);
		assertEquals("G729", l.codec.getEncodingName());
		assertEquals(18, CodecRegistry.getCodecFromSdp(sdp("m=audio 4000 RTP/AVP 18 101\r\n")).payloadType);
		assertEquals(18, CodecRegistry.supportedCodecIds()[0]);
	}

	@Test
	public void noSupportedCodecGivesNull() {
		assertNull(CodecRegistry.getCodecFromSdp(sdp("m=audio 4000 RTP/AVP 0 8\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:8 PCMA/8000\r\n")));
		assertNull(CodecRegistry.getCodecFromSdp(sdp("m=video 4002 RTP/AVP 18\r\n")));
	}
}
