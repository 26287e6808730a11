/*
 * Only null or zero length counts as empty, so a string of spaces is not empty.
 */
package lorrevel.corelib;

public class Utils {
	/**
	 * null and "" are both empty.
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
