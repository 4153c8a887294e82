// Stand-in for the app's SIP/SDP stack (not served under this name): a SIP message (start line, headers, body).
package org.a.d.f;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.a.d.e.m;

public class e {
	static final String[] SHORT = { "v", "Via", "f", "From", "t", "To", "i", "Call-ID", "m", "Contact", "l", "Content-Length", "c", "Content-Type" };

	public String method, uri;
	public d status;
	public final List<m> headers = new ArrayList<m>();
	public String body = "";

	public e(String method, String uri) {
		this.method = method;
		this.uri = uri;
	}

	public e(int code, String reason) { status = new d(code, reason); }

	public static e parse(String text) {
		int end = text.indexOf("\r\n\r\n");
		String head = end < 0 ? text : text.substring(0, end);
		String[] lines = head.split("\r\n");
		String[] first = lines[0].split(" ", 3);
		e msg = first[0].startsWith("SIP/") ? new e(Integer.parseInt(first[1]), first.length > 2 ? first[2] : "")
				: new e(first[0], first[1]);
		for (int i = 1; i < lines.length; i++) {
			int c = lines[i].indexOf(':');
			if (c <= 0)
				continue;
			String name = lines[i].substring(0, c).trim();
			for (int k = 0; k < SHORT.length; k += 2)
				if (SHORT[k].equalsIgnoreCase(name))
					name = SHORT[k + 1];
			msg.headers.add(new m(name, lines[i].substring(c + 1).trim()));
		}
		if (end >= 0)
			msg.body = text.substring(end + 4);
		return msg;
	}

	/** Reads one message from a stream transport (headers, then Content-Length bytes); null at the end. */
	public static e read(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c, last = 0;
		while (last != 0x0d0a0d0a && (c = in.read()) >= 0) {
			if (b.size() == 0 && (c == '\r' || c == '\n'))
				continue;
			b.write(c);
			last = last << 8 | c;
		}
		if (last != 0x0d0a0d0a)
			return null;
		e msg = parse(b.toString("UTF-8"));
		int len = msg.d("Content-Length") ? Integer.parseInt(msg.e("Content-Length").e()) : 0;
		byte[] body = new byte[len];
		for (int off = 0; off < len;) {
			int r = in.read(body, off, len - off);
			if (r < 0)
				return null;
			off += r;
		}
		msg.body = new String(body, StandardCharsets.UTF_8);
		return msg;
	}

	public boolean isRequest() { return method != null; }

	/** Has a header of this name. */
	public boolean d(String name) { return e(name) != null; }

	/** First header of this name, or null. */
	public m e(String name) {
		for (m h : headers)
			if (h.name.equalsIgnoreCase(name))
				return h;
		return null;
	}

	/** Value of a header, or null. */
	public String get(String name) {
		m h = e(name);
		return h == null ? null : h.value;
	}

	/** Replaces (or adds) a header. */
	public void set(String name, String value) {
		m h = e(name);
		if (h != null)
			h.value = value;
		else
			headers.add(new m(name, value));
	}

	/** Adds a header, at the top when top is true. */
	public void a(m h, boolean top) {
		if (top)
			headers.add(0, h);
		else
			headers.add(h);
	}

	/** The top Via. */
	public m v() { return e("Via"); }

	/** The status line of a response. */
	public d o() { return status; }

	public boolean E() { return d("Contact"); }

	public m F() { return e("Contact"); }

	/** Code and reason, e.g. "200 OK". */
	public String statusText() { return status.code + " " + status.reason; }

	/** Tag parameter of From or To. */
	public String tag(String name) {
		m h = e(name);
		return h == null ? null : h.a("tag");
	}

	public int cseq() { return Integer.parseInt(get("CSeq").trim().split("\\s+")[0]); }

	public String cseqMethod() { return get("CSeq").trim().split("\\s+")[1]; }

	/** A response to this request, copying Via, From, To, Call-ID and CSeq. */
	public e reply(int code, String reason) {
		e r = new e(code, reason);
		for (m h : headers)
			if (h.name.equalsIgnoreCase("Via"))
				r.headers.add(new m("Via", h.value));
		for (String n : new String[] { "From", "To", "Call-ID", "CSeq" })
			if (d(n))
				r.headers.add(new m(n, get(n)));
		return r;
	}

	public byte[] bytes() { return toString().getBytes(StandardCharsets.UTF_8); }

	public String toString() {
		StringBuilder s = new StringBuilder(isRequest() ? method + " " + uri + " SIP/2.0" : "SIP/2.0 " + status.code + " " + status.reason).append("\r\n");
		for (m h : headers)
			if (!h.name.equalsIgnoreCase("Content-Length"))
				s.append(h).append("\r\n");
		s.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n").append(body);
		return s.toString();
	}
}
