package com.brilario.android.util;

import java.util.UUID;

public class GUIDGenerator {

	/**
	 * A random (version 4) UUID in its 36-character form, for example
	 * "3f0e7c1a-9b2d-4c6e-8a51-0d4f2b7e9c13".
	 */
	public static String newGUID() {
		return UUID.randomUUID().toString();
	}
}
