/*
 * Tells whether the calling process or this app holds the named Android permission.
 */
package cn.uc.gamesdk.lib.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 权限检查
 * 
 */
public class PermissionUtil {

	public static boolean hasPermission( Context context, String permission ) {
		return context.checkCallingOrSelfPermission( permission ) == PackageManager.PERMISSION_GRANTED;
	}
}
