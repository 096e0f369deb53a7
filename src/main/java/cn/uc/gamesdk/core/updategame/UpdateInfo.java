package cn.uc.gamesdk.core.updategame;

/**
 * 升级信息
 */
public class UpdateInfo {

    /** 上次下载的升级包地址 */
    public String oldApkUrl = "";
}
