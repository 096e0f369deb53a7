/*
 * Shared holder of the BrivoVia package URL, with a check of whether that package is already in
 * the APK directory.
 */
package cn.uc.gamesdk.core.upgrade;

import java.io.File;

import cn.uc.gamesdk.core.download.DownloadPaths;
import cn.uc.gamesdk.lib.util.security.DigestUtil;
import cn.uc.gamesdk.lib.util.text.StringUtil;

/**
 * BrivoVia客户端安装包的管理
 */
public class UpgradeManager {

    private static final UpgradeManager INSTANCE = new UpgradeManager();

    /** BrivoVia客户端安装包的下载地址，由游戏设置 */
    public String brivoViaUrl;

    public static UpgradeManager getInstance() {
        return INSTANCE;
    }

    /** 客户端安装包已下载（写入渠道号后大小会变，只比较地址的md5） */
    public boolean isReady() {
        if (StringUtil.isEmpty(brivoViaUrl)) {
            return false;
        }
        // Downloader names finished files <md5>_<size>.apk, so the part up to the underscore
        // identifies the URL.
        String prefix = DigestUtil.md5(brivoViaUrl) + "_";
        String[] names = new File(DownloadPaths.APK_DIR).list();
        // list() gives null when the directory is missing, which counts as not ready.
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
