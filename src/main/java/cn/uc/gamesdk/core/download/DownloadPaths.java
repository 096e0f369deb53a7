/*
 * Fixed directories under external storage: Downloader writes partial files to TEMP_DIR and moves
 * finished ones to APK_DIR.
 */
package cn.uc.gamesdk.core.download;

import android.os.Environment;

/**
 * 下载目录
 */
public class DownloadPaths {

    private static final String ROOT = Environment.getExternalStorageDirectory() + "/ucgamesdk/";

    /** 下载完成的安装包 */
    public static final String APK_DIR = ROOT + "apk";

    /** 未完成的下载 */
    public static final String TEMP_DIR = ROOT + "temp";
}
