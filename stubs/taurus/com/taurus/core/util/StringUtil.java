// Stand-in for the com.taurus web framework, which no registry serves: only what com.pack calls.
package com.taurus.core.util;

import java.nio.charset.StandardCharsets;

public class StringUtil {
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static byte[] getBytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	public static String getString(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
