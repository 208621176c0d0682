// Stand-in for the outside utility library that no registry serves: the members this project calls.
package dev.util;

public class StringUtils {

	public static boolean equals(String s0, String s1) {
		return s0 == null ? s1 == null : s0.equals(s1);
	}

	public static boolean equalsIgnoreCase(String s0, String s1) {
		return s0 == null ? s1 == null : s0.equalsIgnoreCase(s1);
	}

	public static boolean noValue(String s) {
		return s == null || s.trim().length() == 0;
	}

	// a CSV field: in double quotes, inner quotes doubled
	public static String quote(String s) {
		return "\"" + (s == null ? "" : s.replace("\"", "\"\"")) + "\"";
	}
}
