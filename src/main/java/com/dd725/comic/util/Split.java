/*
 * Splits text on a separator taken literally.
 */
package com.dd725.comic.util;

import java.util.regex.Pattern;

public class Split {

	/**
	 * 按分隔符原样拆分字符串（分隔符不作正则表达式解释），保留空段，例如 "a||b" 按 "|" 拆成 a、空串、b。
	 */
	public static String[] Split(String s, String sep) {
		// Limit -1 also keeps trailing empty strings: "a|" gives a and an empty string.
		return s.split(Pattern.quote(sep), -1);
	}
}
