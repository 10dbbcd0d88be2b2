package com.zf.runtime;

/**
 * Loads the engine's native library once, at application start, before anything native runs.
 */
public class Runtimes {
	private static boolean initialized = false;

	public static synchronized void initialize() {
		if (initialized) {
			return;
		}
		System.loadLibrary("game");
		initialized = true;
	}
}
