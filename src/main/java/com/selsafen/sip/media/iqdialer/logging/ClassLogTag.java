package com.selsafen.sip.media.iqdialer.logging;

/**
 * Create Log tag by using a Class type
 */
public final class ClassLogTag implements LogTag {
	String className;
	
	/**
	 * Keeps only the class name, so the tag holds no reference to the Class itself.
	 */
	ClassLogTag(Class clazz) {
		this.className = clazz.getName();
	}
}
