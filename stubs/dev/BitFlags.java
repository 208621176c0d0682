// Stand-in for the outside utility library that no registry serves: the members this project calls.
package dev;

public class BitFlags {

	public static boolean isSet(int flags, int mask) {
		return (flags & mask) == mask;
	}

	public static int set(int flags, int mask) {
		return flags | mask;
	}
}
