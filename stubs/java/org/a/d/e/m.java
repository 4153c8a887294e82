// Stand-in for the app's SIP/SDP stack (not served under this name): a SIP header (name: value;params).
package org.a.d.e;

public class m {
	public String name, value;

	public m(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String e() { return value; }

	/** Value of ;p=v after the first ';', "" for a bare ;p, null if absent. */
	public String a(String p) {
		String[] parts = value.split(";");
		for (int i = 1; i < parts.length; i++) {
			String[] kv = parts[i].trim().split("=", 2);
			if (kv[0].trim().equalsIgnoreCase(p))
				return kv.length > 1 ? kv[1].trim() : "";
		}
		return null;
	}

	public boolean b(String p) { return a(p) != null; }

	/** Host of the SIP URI in the value. */
	public String a() {
		String v = value;
		int s = v.indexOf("sip:");
		if (s >= 0)
			v = v.substring(s + 4);
		v = v.split("[;>]")[0];
		v = v.substring(v.indexOf('@') + 1);
		int c = v.lastIndexOf(':');
		return c > 0 ? v.substring(0, c) : v;
	}

	public String toString() { return name + ": " + value; }
}
