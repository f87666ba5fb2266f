package com.bribetor.misc;

public class StringUtils {

	/**
	 * Pads on the left to the given length: ("7", ' ', 2) gives " 7". Longer text is left as is.
	 */
	public static String lpad(String text, char pad, int length) {
		StringBuilder result = new StringBuilder();
		for (int i = text.length(); i < length; i++) {
			result.append(pad);
		}
		return result.append(text).toString();
	}
}
