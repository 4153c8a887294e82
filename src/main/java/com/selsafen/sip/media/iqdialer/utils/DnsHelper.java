package com.selsafen.sip.media.iqdialer.utils;

import android.content.Context;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

/**
 * The settings lookup of the login: DNS TXT queries carried over HTTP (DoH GET) or handed to the
 * service as an encoded packet, and the byte-list form the outbound host is stored in.
 */
public final class DnsHelper {

	/** Transaction id of the next lookup, bumped by the callers. */
	public static int txnSeq = 0;

	/** How a login was started: typeOne by the button, typeTwo by the app itself. */
	public static final class PacketType {
		public static final int typeOne = 1;
		public static final int typeTwo = 2;
	}

	/** Lookup stages; a lookup from a running call starts at the last one. */
	public static final class Stages {
		public static final int LIMIT = 3;
	}

	public static String getLocalIpAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback())
					continue;
				for (InetAddress a : Collections.list(ni.getInetAddresses()))
					if (a instanceof Inet4Address)
						return a.getHostAddress();
			}
		} catch (Exception e) {
		}
		return "127.0.0.1";
	}

	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Asks the n-th URL of the comma-separated PREF_SM_DNS_URL for the TXT record of name (with the
	 * user as a first label when given) and returns its text, or "" when no URL answers; a failing
	 * URL passes the lookup on to the next one.
	 */
	public static String resolveViaDoh(Context ctx, String name, String user, int n) {
		String[] urls = ctx.getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE).getString("PREF_SM_DNS_URL", "").split(",");
		if (n >= urls.length || urls[n].trim().isEmpty())
			return "";
		String qname = user == null || user.isEmpty() ? name : user + "." + name;
		try {
			String url = urls[n].trim();
			HttpURLConnection con = (HttpURLConnection) new URL(url + (url.contains("?") ? "&" : "?") + "dns="
					+ Base64.getUrlEncoder().withoutPadding().encodeToString(query(qname, txnSeq))).openConnection();
			con.setConnectTimeout(5000);
			con.setReadTimeout(5000);
			con.setRequestProperty("Accept", "application/dns-message");
			try (InputStream in = con.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				for (int k; (k = in.read(buf)) > 0;)
					out.write(buf, 0, k);
				String text = answerText(out.toByteArray());
				if (text != null)
					return text;
			}
		} catch (Exception e) {
		}
		return resolveViaDoh(ctx, name, user, n + 1);
	}

	/**
	 * The query the service sends to a fetch address when the DoH lookup fails: the TXT query of
	 * name under a stage-attempt label, as base64url.
	 */
	public static String buildEncodedPacket(String name, Context ctx, int stage, int attempt, int seq) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(query("s" + stage + "-" + attempt + "." + name, seq));
	}

	/** A DNS query (recursion desired) for the TXT record of qname with id seq. */
	static byte[] query(String qname, int seq) {
		ByteArrayOutputStream q = new ByteArrayOutputStream();
		q.write(seq >> 8 & 0xff);
		q.write(seq & 0xff);
		q.write(0x01);
		q.write(0x00);
		q.write(0);
		q.write(1);
		for (int k = 0; k < 6; k++)
			q.write(0);
		for (String label : qname.split("\\.")) {
			byte[] b = label.getBytes(StandardCharsets.UTF_8);
			q.write(b.length);
			q.write(b, 0, b.length);
		}
		q.write(0);
		q.write(0);
		q.write(16);
		q.write(0);
		q.write(1);
		return q.toByteArray();
	}

	/** The joined TXT strings of a DNS answer, or null if it carries none. */
	public static String answerText(byte[] m) {
		int qd = (m[4] & 0xff) << 8 | m[5] & 0xff, an = (m[6] & 0xff) << 8 | m[7] & 0xff;
		int p = 12;
		for (int k = 0; k < qd; k++)
			p = skipName(m, p) + 4;
		StringBuilder text = null;
		for (int k = 0; k < an; k++) {
			p = skipName(m, p);
			int type = (m[p] & 0xff) << 8 | m[p + 1] & 0xff;
			int len = (m[p + 8] & 0xff) << 8 | m[p + 9] & 0xff;
			p += 10;
			if (type == 16) {
				if (text == null)
					text = new StringBuilder();
				for (int q = p; q < p + len; q += 1 + (m[q] & 0xff))
					text.append(new String(m, q + 1, m[q] & 0xff, StandardCharsets.UTF_8));
			}
			p += len;
		}
		return text == null ? null : text.toString();
	}

	private static int skipName(byte[] m, int p) {
		while (m[p] != 0) {
			if ((m[p] & 0xc0) == 0xc0)
				return p + 2;
			p += 1 + (m[p] & 0xff);
		}
		return p + 1;
	}

	/** The text's UTF-8 bytes written as "{b1,b2,...}", the form PREF_OUTBOUND_HOST is stored in. */
	public static String formatEncodedBytes(String text) {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		StringBuilder s = new StringBuilder("{");
		for (int k = 0; k < b.length; k++)
			s.append(k == 0 ? "" : ",").append(b[k]);
		return s.append('}').toString();
	}

	/** The bytes of a "{b1,b2,...}" string; anything else throws. */
	public static byte[] parseByteArrayString(String s) {
		s = s.trim();
		if (!s.startsWith("{") || !s.endsWith("}"))
			throw new IllegalArgumentException("not a byte list: " + s);
		String[] f = s.substring(1, s.length() - 1).split(",");
		byte[] b = new byte[f.length];
		for (int k = 0; k < f.length; k++)
			b[k] = Byte.parseByte(f[k].trim());
		return b;
	}

	/** The text formatEncodedBytes wrote. */
	public static String decodeIncoming(byte[] b, Context ctx) {
		return new String(b, StandardCharsets.UTF_8);
	}
}
