/*
 * Maps Downloader's error codes to user-facing messages through one shared SparseArray. Unknown
 * codes get a generic text with the code appended.
 */
package cn.uc.gamesdk.core.download;

import android.util.SparseArray;

/**
 * 下载错误码对应的提示
 */
public class DownloadErrorMessages {

    private static final DownloadErrorMessages INSTANCE = new DownloadErrorMessages();

    private final SparseArray<String> messages = new SparseArray<String>();

    private DownloadErrorMessages() {
        // Keys are Downloader's ERROR_ constants, so a new code there needs an entry here or it
        // falls back to the generic text.
        messages.put(Downloader.ERROR_RUNNING, "已有下载任务在进行");
        messages.put(Downloader.ERROR_NETWORK, "网络连接失败，请稍后重试");
        messages.put(Downloader.ERROR_NO_URL, "下载地址无效");
        messages.put(Downloader.ERROR_FILE, "保存文件失败，请检查存储空间");
        messages.put(Downloader.ERROR_SERVER, "服务器异常，请稍后重试");
    }

    public static DownloadErrorMessages getInstance() {
        return INSTANCE;
    }

    public String getMessage(int code) {
        // For example, code 404 yields 下载失败(404).
        return messages.get(code, "下载失败(" + code + ")");
    }
}
