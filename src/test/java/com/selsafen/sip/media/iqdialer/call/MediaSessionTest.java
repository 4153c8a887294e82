/*
 * Runs every RtpSession class listed in sessions() through the same round trip against a fresh
 * local MediaRelay. The shadow microphone feeds a tone, the session sends it to the relay, and a
 * stub AudioTrack counts the samples the session plays from the relay's echo. open() is shared
 * with SslSessionSetupTest. It requires every session class to have the same public five-argument
 * constructor.
 */
package com.selsafen.sip.media.iqdialer.call;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.selsafen.sip.media.iqdialer.altrelay.AltRelayCall;
import com.selsafen.sip.media.iqdialer.call.http.HttpAudioStream;
import com.selsafen.sip.media.iqdialer.call.net.SslAudioSession;
import com.selsafen.sip.media.iqdialer.call.plain.PlainAudioStream;
import com.selsafen.sip.media.iqdialer.dualrelay.DualRelayCall;
import com.selsafen.sip.media.iqdialer.receive.UdpAudioChannel;
import com.selsafen.sip.media.iqdialer.rtp.codec.CodecRegistry;
import com.selsafen.sip.media.iqdialer.send.PacedUdpStream;
import com.selsafen.sip.media.iqdialer.send.UdpSendStream;
import com.selsafen.sip.media.iqdialer.sslcall.SslPlainAudioSession;
import com.selsafen.sip.media.iqdialer.transport.tunnel.TunnelAudioChannel;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowAudioRecord;

import stubs.server.MediaRelay;

/**
 * Each media session SipCall picks by keyword carries RTP to the relay and plays its echo. Conscrypt
 * is off so the app's TLS sockets use the JDK trust managers, which the relay's certificate is put in.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MediaSessionTest {
	@Parameters(name = "{0}")
	public static Iterable<Object[]> sessions() {
		// Each row is one run, named after the class; a class added here must have the (Context,
		// String, int, int, CodecRegistry.Listener) constructor that open() looks up.
		return Arrays.asList(new Object[][] { { UdpAudioChannel.class }, { AltRelayCall.class }, { DualRelayCall.class },
				{ HttpAudioStream.class }, { TunnelAudioChannel.class }, { PlainAudioStream.class }, { UdpSendStream.class },
				{ PacedUdpStream.class }, { SslAudioSession.class }, { SslPlainAudioSession.class } });
	}

	final Class<? extends RtpSession> type;
	MediaRelay relay;

	public MediaSessionTest(Class<? extends RtpSession> type) {
		this.type = type;
	}

	@Before
	public void setUp() throws Exception {
		relay = MediaRelay.start();
		relay.trustCertificate();
		speak();
	}

	/** The microphone gives a tone in real time. */
	static void speak() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
				try {
					// Sleeping size/8 ms paces reads at 8 samples per millisecond, 8000 Hz; a
					// 160-sample read takes 20 ms, as a live microphone would.
					Thread.sleep(size / 8);
				} catch (InterruptedException e) {
				}
				for (int i = 0; i < size; i++)
					buf[off + i] = (short) (8000 * Math.sin(i / 4.0));
				return size;
			}
		});
	}

	@After
	public void tearDown() {
		relay.stop();
		ShadowAudioRecord.clearSource();
	}

	static RtpSession open(Class<? extends RtpSession> type, int port) throws Exception {
		return type.getConstructor(Context.class, String.class, int.class, int.class, CodecRegistry.Listener.class)
				.newInstance(RuntimeEnvironment.getApplication(), "127.0.0.1", port, 0, new CodecRegistry.Listener(CodecRegistry.getCodec(18), 18));
	}

	@Test
	public void carriesAudioBothWays() throws Exception {
		// defaultUri is a static on RtpSession, so it is set before the session is opened and
		// applies to every session created afterwards.
		RtpSession.defaultUri = "a84b4c76e66710f81d4fae7dec11d0a76500a0c91e6bf6@127.0.0.1";
		RtpSession session = open(type, relay.port());
		final AtomicLong played = new AtomicLong();
		// write() is overridden to count the samples it is given instead of playing them; the
		// constructor still asks for 8 kHz mono 16-bit with a 1024-byte buffer.
		session.player = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, 1024, AudioTrack.MODE_STREAM) {
			@Override
			public int write(short[] data, int off, int size) {
				played.addAndGet(size);
				return size;
			}
		};
		session.startSession();
		// Polls every 50 ms for up to 100 rounds (about 5 s), stopping early once relay.echoed()
		// reaches 3 and at least one sample has been played.
		for (int i = 0; i < 100 && (relay.echoed() < 3 || played.get() == 0); i++)
			Thread.sleep(50);
		session.stopSession();
		// The two directions are checked separately: the first assertion shows audio reached the
		// relay, the second that its echo came back into the player.
		assertTrue("echoed " + relay.echoed(), relay.echoed() >= 3);
		assertTrue("played " + played.get(), played.get() > 0);
	}
}
