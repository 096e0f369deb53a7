package cn.uc.gamesdk.core.upgrade;

import cn.uc.gamesdk.core.updategame.UpdateGameController;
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

    /** 客户端安装包已下载 */
    public boolean isReady() {
        return StringUtil.isNotEmpty(brivoViaUrl)
                && StringUtil.isNotEmpty(UpdateGameController.findCachedApk(brivoViaUrl));
    }
}
