/*
 * Actions behind the update screen: UpdateStatusHolder calls startOrResume and pauseDownload,
 * while UpdateGameView calls cancelUpdate, onPostpone and onInstallReady.
 */
package cn.uc.gamesdk.core.updategame;

/**
 * 更新界面按钮对应的操作
 */
public interface UpdateGameHandler {

    /** 下载BrivoVia客户端 */
    void startDownload();

    /** 先查本地缓存，没有再下载升级包 */
    void checkAndDownload();

    void startOrResume();

    void pauseDownload();

    void cancelUpdate();

    boolean isDownloadReady();

    /** 立即安装 */
    void onInstallReady();

    /** 稍后安装 */
    void onPostpone();
}
