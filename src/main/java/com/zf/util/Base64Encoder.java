package com.zf.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class Base64Encoder {

	/**
	 * The UTF-8 bytes of the text in Base64 on one line, as an HTTP header takes it.
	 */
	public static String encode(String text) {
		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}
}
