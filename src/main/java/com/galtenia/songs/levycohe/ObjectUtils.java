package com.galtenia.songs.levycohe;

/**
 * Null-safe comparison of two fields.
 */
final class ObjectUtils {
	private ObjectUtils() {
	}

	static boolean equal(Object a, Object b) {
		// Two nulls are equal; a null and a non-null never are.
		return a == null ? b == null : a.equals(b);
	}
}
