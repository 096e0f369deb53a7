/*
 * Base64-encodes bytes on a single line, without the line breaks Android's default flags insert.
 */
package cn.uc.gamesdk.lib.util.security;

import android.util.Base64;

/**
 * Base64编码
 * 
 */
public class Base64Util {

	public static byte[] encode( byte[] data ) {
		return Base64.encode( data, Base64.NO_WRAP );
	}
}
