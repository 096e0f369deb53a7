/*
 * Computes the MD5 digest of a string's UTF-8 bytes as lowercase hex.
 */
package cn.uc.gamesdk.lib.util.security;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * 摘要工具
 * 
 */
public class DigestUtil {

	/**
	 * 小写十六进制的MD5
	 */
	public static String md5( String src ) {
		try {
			byte[] digest = MessageDigest.getInstance( "MD5" ).digest( src.getBytes( "UTF-8" ) );
			// Signum 1 keeps the digest positive, and %032x pads leading zeros so the result is
			// always 32 characters.
			return String.format( "%032x", new BigInteger( 1, digest ) );
		} catch ( Exception e ) {
			throw new IllegalStateException( e );
		}
	}
}
