package com.build;

/** Build-time switches: loggingEnabled turns on the app's debug log lines. */
public class BuildFlags {

	public static final boolean loggingEnabled = false;
}
