/*
 * Base for a call's media session. The constructor reads CallConfig, stores the handle returned by
 * RtpPlayer.y for the chosen codec, builds an 8 kHz mono 16-bit AudioRecord and AudioTrack,
 * resolves the media address and creates an AudioRouter. Subclasses supply startSession and
 * stopSession and call releaseMedia to tear down, while decodeAndPlay hands received payloads to
 * RtpPlayer.M and writes the sample count it returns to the track.
 */
package com.selsafen.sip.media.iqdialer.call;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;

import com.selsafen.sip.media.RtpPlayer;
import com.selsafen.sip.media.iqdialer.rtp.codec.Codec;
import com.selsafen.sip.media.iqdialer.rtp.codec.CodecRegistry;
import com.selsafen.sip.media.iqdialer.call.net.SslAudioSession;
import com.selsafen.sip.media.iqdialer.logging.LogTag;
import com.selsafen.sip.media.iqdialer.logging.LogTagFactory;
import com.selsafen.sip.media.iqdialer.service.CallConfig;
import com.selsafen.sip.media.iqdialer.service.SipService;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Random;

public abstract class RtpSession {

	public static boolean debug = false;
	public static String defaultUri = "123456789@123";

	public static Boolean boxedFalse = false;
	public static Boolean boxedTrue = true;
	LogTag tag = LogTagFactory.create(SslAudioSession.class);
	public InetAddress mediaAddress = null;
	public int mediaPort;

	/**
	 * Each character is drawn uniformly from 26 letters followed by the 40 digit characters, so a
	 * digit comes up about 40 times in 66. A count of 0 returns an empty string, and a negative
	 * count throws in the StringBuilder constructor.
	 */
	public static String randomString(int count) {
		String alphabet = "abcdefghijklmnopqrstuvwxyz";
		String num = "7599466483973386934226859583984648543683";
		StringBuilder builder = new StringBuilder(count);
		Random rnd = new Random();
		for (int i = 0; i < count; i++) {
			int index = rnd.nextInt(alphabet.length() + num.length());
			builder.append(alphabet.concat(num).charAt(index));
		}
		return builder.toString();
	}

	public RtpSession instance = null;

	public int codecType = 3;
	final int frameLength = 12;
	public final int bufferSize = 2048;
	public int rtpHandle = 0;
	int counter = 0;
	public AudioRecord recorder = null;
	public AudioTrack player = null;

	Codec codec = null;

	boolean stopped = false;
	public String mediaIp = "";

	AudioManager audioManager = null;

	public int sslPtime;
	public int tcpPtime;
	public String udpPtime;

	public int sslSockCount;
	public int sslPortCount;
	public int udpNewPort;
	public int jitterBufferMs = 300;
	public int udpspNewPort;

	public int tcpSockCount;
	public int tcpPortCount;

	public boolean stunEnabled;

	public AudioRouter audioRouter;
	public Context context;

	public RtpSession(Context context, String address, int port, int device, final CodecRegistry.Listener codec) {

		vadEnabled = false;
		vadFlag = 0;

		this.codec = codec.codec;
		// The media config must be non-null, or contains() below throws and construction fails.
		mparam = CallConfig.getInstance().mediaConfig;
		RtpPlayer.p(context, SipService.keyBytes);
		// codecType is 3 when the media config contains "cc" anywhere, for example "g729,cc", and
		// 0 otherwise.
		if (mparam.contains("cc"))
			codecType = 3;
		else
			codecType = 0;

		vadEnabled = CallConfig.getInstance().vadEnabled;
		if (vadEnabled) {
			vadFlag = 1;
		}
		// Runs after RtpPlayer.p and after codecType and vadFlag are settled, since both are
		// passed in; vadFlag is 1 only when CallConfig enables VAD. decodeAndPlay later reuses the
		// returned handle.
		rtpHandle = RtpPlayer.y((short) codec.codec.getCodecId(), (short) frameLength, (byte) codecType, vadFlag, device, 0, address);

		// Start up Audio pipelines
		int minBufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);

		// Prepare the recorder
		recorder = new AudioRecord(AudioSource.VOICE_COMMUNICATION, 8000,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);

		minBufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		player = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize,
				AudioTrack.MODE_STREAM);

		// If the name cannot be resolved, mediaAddress stays null and mediaIp stays empty, but
		// construction still goes on and mediaPort is set.
		try {
			mediaAddress = InetAddress.getByName(address);
			mediaIp = address;
		} catch (UnknownHostException e) {
		}
		mediaPort = port;

		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		udpPtime = CallConfig.getInstance().udpPtime;
		udpNewPort = CallConfig.getInstance().udpPortCount;
		udpspNewPort = CallConfig.getInstance().udpSpPortCount;

		sslPtime = CallConfig.getInstance().sslPtime;
		sslSockCount = CallConfig.getInstance().sslSockCount;
		sslPortCount = CallConfig.getInstance().sslPortCount;

		tcpPtime = CallConfig.getInstance().tcpPtime;
		tcpSockCount = CallConfig.getInstance().tcpSockCount;
		tcpPortCount = CallConfig.getInstance().tcpPortCount;

		stunEnabled = CallConfig.getInstance().stunEnabled;

		this.context = context;

		instance = this;

		audioRouter = new AudioRouter(audioManager);
	}

	/** Closes the session's socket, then releases the audio devices and the call routing. */
	protected void releaseMedia(java.io.Closeable socket) {
		// If close or any stop throws, the remaining steps, restoreAudio included, are skipped and
		// only the stack trace is printed.
		try {
			if (socket != null)
				socket.close();
			player.stop();
			recorder.stop();
			recorder.release();
			player.release();
			audioRouter.restoreAudio();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public abstract void stopSession();

	public abstract void startSession();

	public String mparam;

	public byte vadFlag = 0;
	public boolean vadEnabled = false;

	public final synchronized void decodeAndPlay(final byte audio[], int offset) {

		/* Java auto-memsets the audio buffer when it allocates it. */
		short lin[] = new short[4048];

		try {
			// The codec id goes into the upper 16 bits, so an id of 18 with offset 12 gives (18 <<
			// 16) | 12 = 1179660; offset must stay below 65536 to keep the two fields apart.
			offset |= codec.getCodecId() << 16;
			int decsize = RtpPlayer.M(rtpHandle, audio, lin, offset);

			// Play sound if we got something back.
			if (decsize > 0)
				player.write(lin, 0, decsize);
		} catch (Exception ex) {
			// Any exception from M or write releases the AudioTrack and is otherwise swallowed.
			player.release();
		}
	}
}
