/*
 * Null-tolerant checks for empty or blank strings and collections, plus a helper that turns null
 * into an empty string.
 */
package com.sydazo.broid.utils;

import java.util.Collection;

/**
 * 空值判断工具
 */
public final class EmptyUtils {

	private EmptyUtils() {
	}

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	/** 空或只有空白字符 */
	public static boolean isBlank(String str) {
		// trim drops all leading and trailing characters up to U+0020, tabs and newlines included.
		return str == null || str.trim().length() == 0;
	}

	public static String getUnNullString(String str) {
		return str == null ? "" : str;
	}
}
