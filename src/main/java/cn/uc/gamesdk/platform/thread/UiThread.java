/*
 * Queues a task on the main thread, so it runs later even when called from the main thread itself.
 */
package cn.uc.gamesdk.platform.thread;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程
 */
public class UiThread {

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
