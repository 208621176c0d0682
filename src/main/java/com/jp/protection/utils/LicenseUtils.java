package com.jp.protection.utils;

public class LicenseUtils {

	// a comma separated list of hexadecimal numbers, such as MAC addresses
	public static long[] toLongs(String s) {
		String[] parts = s.split(",");
		long[] values = new long[parts.length];
		for (int i = 0; i < parts.length; i++) {
			values[i] = Long.parseLong(parts[i].trim(), 16);
		}
		return values;
	}
}
