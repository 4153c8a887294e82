package com.selsafen.sip.media.iqdialer.altrelay;

import android.content.Context;

import com.selsafen.sip.media.iqdialer.call.RtpPacketBuilder;
import com.selsafen.sip.media.iqdialer.receive.UdpAudioChannel;
import com.selsafen.sip.media.iqdialer.rtp.codec.CodecRegistry;

import java.util.Arrays;

/** UDP relay session ("aup"): each audio payload travels as data attribute 10 of a relay message. */
public class AltRelayCall extends UdpAudioChannel {

	public AltRelayCall(Context context, String ip, int port, int packetTime, CodecRegistry.Listener listener) {
		super(context, ip, port, packetTime, listener);
	}

	@Override
	protected byte[] wrap(byte[] payload, int len) {
		return RtpPacketBuilder.buildPacket(Arrays.copyOf(payload, len));
	}

	/** Walks the attributes (type, length, value padded to 4) that follow the header. */
	@Override
	protected byte[] unwrap(byte[] data, int len) {
		if (len < 20)
			return null;
		int i = len - (((data[2] & 0xFF) << 8) | (data[3] & 0xFF));
		while (i >= 0 && i + 4 <= len) {
			int type = ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
			int size = ((data[i + 2] & 0xFF) << 8) | (data[i + 3] & 0xFF);
			if (i + 4 + size > len)
				break;
			if (type == 10)
				return Arrays.copyOfRange(data, i + 4, i + 4 + size);
			i += 4 + ((size + 3) & ~3);
		}
		return null;
	}
}
