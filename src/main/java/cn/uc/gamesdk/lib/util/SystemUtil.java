/*
 * Checks whether external storage is mounted, and shuts the SDK down by closing its tracked
 * activities and then killing the process.
 */
package cn.uc.gamesdk.lib.util;

import android.os.Environment;
import android.os.Process;

import cn.uc.gamesdk.core.activity.ActivityTracker;
import cn.uc.gamesdk.lib.log.SdkLogger;

/**
 * 系统工具
 * 
 */
public class SystemUtil {

	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
	}

	/**
	 * 关闭SDK的所有界面并结束进程
	 */
	public static void exit( String msg, int code, boolean showMsg, boolean restart ) {
		SdkLogger.debug( "SystemUtil", "exit", code + " " + msg );
		// The SDK's activities are closed before the kill, while the process is still alive.
		ActivityTracker.getInstance().exit();
		// Kills the current process, so nothing after this call runs.
		Process.killProcess( Process.myPid() );
	}
}
