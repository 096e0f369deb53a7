/*
 * Encrypts a password for the SDK server: format 2 gives an MD5 hex digest; any other format gives
 * RSA with PKCS#1 padding under a public key read from a bundled resource, Base64-encoded on one
 * line. The key is loaded lazily under a lock and cached after the first success.
 */
package cn.uc.gamesdk.lib.util.security;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Scanner;

import javax.crypto.Cipher;

/**
 * 密码加密：1 为RSA公钥加密（Base64输出），2 为MD5
 * 
 */
public class PasswordEncryptor {

	/**
	 * Stays null until a load succeeds, so a failed load is tried again on the next call.
	 */
	private static PublicKey publicKey;

	/**
	 * 读取随SDK发布的服务器公钥
	 */
	private static synchronized PublicKey loadKey() {
		if ( publicKey == null ) {
			try {
				String key = new Scanner( PasswordEncryptor.class.getResourceAsStream( "/sdkServer_public_key.txt" ), "UTF-8" ).useDelimiter( "\\A" ).next();
				X509EncodedKeySpec spec = new X509EncodedKeySpec( Base64.decode( key, Base64.DEFAULT ) );
				publicKey = KeyFactory.getInstance( "RSA" ).generatePublic( spec );
			} catch ( Exception e ) {
				// Nothing is cached on failure, so canEncrypt reports false and later calls retry.
				return null;
			}
		}
		return publicKey;
	}

	public static boolean canEncrypt() {
		return loadKey() != null;
	}

	public static String encrypt( int securityFmt, String value ) throws Exception {
		if ( securityFmt == 2 ) {
			return DigestUtil.md5( value );
		}
		// PKCS#1 padding is randomized, so the same password encrypts differently each time.
		Cipher cipher = Cipher.getInstance( "RSA/ECB/PKCS1Padding" );
		cipher.init( Cipher.ENCRYPT_MODE, loadKey() );
		return new String( Base64Util.encode( cipher.doFinal( value.getBytes( "UTF-8" ) ) ) );
	}
}
