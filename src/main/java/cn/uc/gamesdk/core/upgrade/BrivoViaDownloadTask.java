/*
 * Runs the BrivoVia package download synchronously on the caller's thread, allowing at most one at
 * a time across all instances.
 */
package cn.uc.gamesdk.core.upgrade;

import java.util.concurrent.atomic.AtomicBoolean;

import cn.uc.gamesdk.core.download.DownloadListener;
import cn.uc.gamesdk.core.download.DownloadPaths;
import cn.uc.gamesdk.core.download.Downloader;

/**
 * 下载BrivoVia客户端安装包，同一时间只有一个
 */
public class BrivoViaDownloadTask {

    private static final AtomicBoolean running = new AtomicBoolean();

    private DownloadListener listener;

    public BrivoViaDownloadTask(int targetVersionCode, boolean silent, String from) {
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * The listener must be set first, because every outcome is reported through it.
     */
    public void start() {
        if (!running.compareAndSet(false, true)) {
            // The busy failure uses task id -1, which DownloadManager never issues since its ids
            // start at 1.
            listener.onFail(-1, Downloader.ERROR_RUNNING);
            return;
        }
        try {
            Downloader downloader = new Downloader();
            downloader.setListener(listener);
            downloader.download(UpgradeManager.getInstance().brivoViaUrl,
                    DownloadPaths.APK_DIR, DownloadPaths.TEMP_DIR);
        } finally {
            // Cleared in finally, so an exception in download still frees the slot.
            running.set(false);
        }
    }
}
