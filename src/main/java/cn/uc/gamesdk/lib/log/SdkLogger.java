/*
 * Writes SDK log lines to Android's log under one fixed tag, so all SDK output can be filtered
 * together, each message shaped as className.method: msg.
 */
package cn.uc.gamesdk.lib.log;

import android.util.Log;

/**
 * SDK日志
 * 
 */
public class SdkLogger {

	private static final String TAG = "GameSdk";

	private static String format( String className, String method, String msg ) {
		return className + "." + method + ": " + msg;
	}

	public static void debug( String className, String method, String msg ) {
		Log.d( TAG, format( className, method, msg ) );
	}

	public static void warn( String className, String method, String msg ) {
		Log.w( TAG, format( className, method, msg ) );
	}

	public static void error( String className, String method, String msg ) {
		Log.e( TAG, format( className, method, msg ) );
	}

	public static void error( String className, String method, String msg, Throwable e ) {
		Log.e( TAG, format( className, method, msg ), e );
	}

	/**
	 * 上报异常
	 */
	public static void report( String className, String method, String type, String msg, Throwable e, int level, String ver ) {
		// Example: ver "1", type "net" and level 2 give "[1][net][2] C.m: msg"; the Throwable is
		// passed to Log.e so its stack trace is logged too.
		Log.e( TAG, "[" + ver + "][" + type + "][" + level + "] " + format( className, method, msg ), e );
	}
}
