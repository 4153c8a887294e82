package com.selsafen.sip.media.iqdialer.rtp.codec;

import java.util.LinkedHashMap;
import java.util.Map;

import org.a.c.c;
import org.a.c.i;

/**
 * The codecs this dialer can carry, by id, and the choice of one from an SDP.
 */
public final class CodecRegistry {

	/**
	 * A negotiated codec and the payload type the SDP gave it.
	 */
	public static final class Listener {
		public final Codec codec;
		public final int payloadType;

		public Listener(Codec codec, int payloadType) {
			this.codec = codec;
			this.payloadType = payloadType;
		}
	}

	private static final Map<Integer, Codec> codecs = new LinkedHashMap<Integer, Codec>();

	static {
		Codec g729 = new G729Codec();
		codecs.put(g729.getCodecId(), g729);
	}

	public static int[] supportedCodecIds() {
		int[] ids = new int[codecs.size()];
		int k = 0;
		for (int id : codecs.keySet())
			ids[k++] = id;
		return ids;
	}

	public static Codec getCodec(int id) {
		return codecs.get(id);
	}

	/**
	 * The first payload type of the audio media, in the SDP's order, that names a supported codec,
	 * by its rtpmap encoding name or, without one, by its static number; null if none does.
	 */
	public static Listener getCodecFromSdp(i sdp) {
		c audio = sdp.a("audio");
		if (audio == null)
			return null;
		for (Object f : audio.a.d()) {
			int pt;
			try {
				pt = Integer.parseInt(f.toString().trim());
			} catch (NumberFormatException e) {
				continue;
			}
			String encoding = null;
			for (org.a.c.a_2 attr : audio.c)
				if ("rtpmap".equals(attr.a) && attr.b != null && attr.b.trim().startsWith(pt + " "))
					encoding = attr.b.trim().substring(String.valueOf(pt).length()).trim().split("/")[0];
			for (Codec codec : codecs.values())
				if (encoding != null ? encoding.equalsIgnoreCase(codec.getEncodingName()) : pt == codec.getPayloadType())
					return new Listener(codec, pt);
		}
		return null;
	}
}
