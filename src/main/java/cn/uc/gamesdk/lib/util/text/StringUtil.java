/*
 * Null-safe string checks: null counts as empty and blank, blank also accepts whitespace-only
 * strings, and isEqual treats two nulls as equal.
 */
package cn.uc.gamesdk.lib.util.text;

/**
 * 字符串工具
 * 
 */
public class StringUtil {

	public static boolean isEmpty( String str ) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty( String str ) {
		return !isEmpty( str );
	}

	public static boolean isBlank( String str ) {
		return str == null || str.trim().length() == 0;
	}

	public static boolean isEqual( String a, String b ) {
		return a == null ? b == null : a.equals( b );
	}
}
