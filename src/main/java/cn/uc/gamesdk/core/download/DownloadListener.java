/*
 * Callbacks a Downloader makes for one task id, on the thread running the download.
 */
package cn.uc.gamesdk.core.download;

/**
 * 下载过程回调
 */
public interface DownloadListener {

    void onStart(long taskId);

    /** rate: 百分比 */
    void onProgress(long taskId, int rate);

    void onSuccess(long taskId, String filePath);

    /** 任务被暂停，未完成的文件保留 */
    void onStop(long taskId);

    void onFail(long taskId, int error);
}
