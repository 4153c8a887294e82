package com.selsafen.sip.media.iqdialer.logging;

/**
 * A factory to create log tags for classes
 */
public final class LogTagFactory {
	/**
	 * Returns a new tag on every call, so two tags for the same class are distinct objects.
	 */
	public static LogTag create(Class clazz) {
		return new ClassLogTag(clazz);
	}
}
