/*
 * Joins non-null, non-empty items with a delimiter: {"a", null, "", "b"} with "," gives "a,b".
 */
package com.prilevel.util;

public class StringsUtils {

	public static String join(Object[] items, String delim) {
		String res = "";
		boolean first = true;
		for(Object obj : items) {
			// Items must be Strings or null; others throw ClassCastException.
			String str = (String)obj;
			if (str != null && str.length() != 0) {
				if (first) {
					first = false;
					res += str;
				} else 
					res += delim + str;
			}
		}
		return res;
	}
}
