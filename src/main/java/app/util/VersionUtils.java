/*
 * Static helpers for ordering version numbers and splitting strings on a set of separator
 * characters. compare orders two VersionInfo values field by field. Both split overloads share one
 * loop, and the char array form only turns its array into a CharMatcher.
 */
package app.util;

import java.util.Vector;

import app.version.VersionInfo;

public class VersionUtils
{
	public static int compare(VersionInfo lhs, VersionInfo rhs) {
		int leftVal = 0, rightVal = 0;

		if (lhs.getMajor() != rhs.getMajor()) {
			leftVal = lhs.getMajor();
			rightVal = rhs.getMajor();
		} else if (lhs.getMinor() != rhs.getMinor()) {
			leftVal = lhs.getMinor();
			rightVal = rhs.getMinor();
		} else if (lhs.getPatch() != rhs.getPatch()) {
			leftVal = lhs.getPatch();
			rightVal = rhs.getPatch();
		} else if (lhs.getBuild() != rhs.getBuild()) {
			leftVal = lhs.getBuild();
			rightVal = rhs.getBuild();
		}
		return leftVal - rightVal;
	}
	
	
	/**
	 * Drops empty parts, so leading, trailing and repeated separators make no empty strings, and
	 * empty data gives an empty array. A limit below 1 means no limit. Otherwise, once limit - 1
	 * parts are taken, later separators stay inside the last part. Example: "a,,b,c" with limit 2
	 * and ',' gives "a" and "b,c". The second comma is dropped because the buffer was empty when
	 * it came.
	 */
	public static String[] split(String data, int limit, CharMatcher pattern) {
		Vector result = new Vector();
		StringBuffer sb = new StringBuffer();
		for (int i = 0, len = data.length(); i < len; i++) {
			char c = data.charAt(i);
			if (pattern.matches(c)) {
				if ((sb.length() > 0) && ((limit < 1) || ((result.size() + 1) < limit))) {
					result.addElement(sb.toString());
					sb.delete(0, sb.length());
				} else if (sb.length() > 0) {
					// limit reached: keep the separator in the last part
					sb.append(c);
				}
			} else {
				sb.append(c);
			}
		}
		if (sb.length() > 0) {
			result.addElement(sb.toString());
			sb.delete(0, sb.length());
		}

		String[] ret = new String[result.size()];
		for (int i = 0, len = ret.length ; i < len; i++) {
			ret[i] = (String)result.elementAt(i);
		}
		return ret;
	}

	
	/**
	 * Matches a character equal to any entry of patterns. An empty array matches nothing, so
	 * non-empty data comes back as one part.
	 */
	public static String[] split(String data, int limit, final char[] patterns) {
		return split(data, limit, new CharMatcher() {
			@Override
			public boolean matches(char c) {
				for (int i = 0, len = patterns.length; i < len; i++) {
					if (c == patterns[i]) return true;
				}

				return false;
			}
		});
	}

	
	public interface CharMatcher {
		boolean matches(char c);
	}
}
