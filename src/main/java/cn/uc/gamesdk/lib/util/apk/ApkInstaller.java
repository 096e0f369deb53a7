/*
 * Hands an APK file to the system installer through a VIEW intent with the package-archive type.
 */
package cn.uc.gamesdk.lib.util.apk;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

import cn.uc.gamesdk.lib.common.SdkSession;

/**
 * 打开系统安装器安装APK
 * 
 */
public class ApkInstaller {

	public static void install( String path ) {
		Intent intent = new Intent( Intent.ACTION_VIEW );
		intent.setDataAndType( Uri.fromFile( new File( path ) ), "application/vnd.android.package-archive" );
		// NEW_TASK is needed because SdkSession.context may not be an Activity, as with the
		// application context the tests set.
		intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		SdkSession.context.startActivity( intent );
	}
}
