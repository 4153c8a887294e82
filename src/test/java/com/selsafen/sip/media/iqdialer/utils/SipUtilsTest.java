/*
 * Fixes what the two SipUtils checks accept: hostPortPattern matches a host name or IPv4 address
 * only when a port follows, and isValidJson accepts JSON objects and arrays but rejects empty,
 * null and markup input.
 */
package com.selsafen.sip.media.iqdialer.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SipUtilsTest {
	@Test
	public void hostPortPatternTakesHostOrIpWithPortOnly() {
		assertTrue(SipUtils.hostPortPattern.matcher("127.0.0.1:5060").matches());
		assertTrue(SipUtils.hostPortPattern.matcher("sip.example.net:443").matches());
		assertFalse(SipUtils.hostPortPattern.matcher("127.0.0.1").matches());
		assertFalse(SipUtils.hostPortPattern.matcher("Invalid").matches());
		assertFalse(SipUtils.hostPortPattern.matcher("service not reachable !").matches());
	}

	@Test
	public void isValidJsonAcceptsObjectsAndArraysOnly() {
		assertTrue(SipUtils.isValidJson("[\"127.0.0.1:5060\"]"));
		assertTrue(SipUtils.isValidJson("{\"smdns\":\"http://127.0.0.1/\"}"));
		assertFalse(SipUtils.isValidJson(""));
		assertFalse(SipUtils.isValidJson(null));
		assertFalse(SipUtils.isValidJson("<html>"));
	}
}
