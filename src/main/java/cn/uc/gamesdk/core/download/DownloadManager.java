/*
 * Shared registry that gives each download a task id and records the pause requests Downloader
 * checks between chunks.
 */
package cn.uc.gamesdk.core.download;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 分配下载任务id，记录被暂停的任务
 */
public class DownloadManager {

    private static final DownloadManager INSTANCE = new DownloadManager();

    /**
     * Ids start at 1 and are issued atomically, so concurrent downloads never share one.
     */
    private final AtomicLong nextTaskId = new AtomicLong(1);

    /**
     * A concurrent set lets another thread pause a task while that task's download loop reads it.
     */
    private final Set<Long> pausedTasks = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    public long newTask() {
        return nextTaskId.getAndIncrement();
    }

    /** 让任务停止，保留已下载的部分 */
    public void pauseTask(long taskId) {
        pausedTasks.add(taskId);
    }

    public boolean isPaused(long taskId) {
        return pausedTasks.contains(taskId);
    }
}
