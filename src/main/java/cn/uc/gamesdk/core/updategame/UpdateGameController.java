/*
 * Drives a game-upgrade download from the update screen through to installation. showUpdateDialog
 * gives the shared UpdateStatusHolder a fresh bean and a reset state. It then asks ActivityTracker
 * for a host activity, whose content becomes an UpdateGameView bound to that holder. startOrResume
 * picks one of two paths. In BrivoVia mode a BrivoViaDownloadTask reports to brivoViaCallback,
 * which writes a channel id into the APK before installing; otherwise checkAndDownload reuses a
 * cached APK or runs a Downloader that reports to downloadCallback. Both listeners record task ids
 * for pauseDownload and cancelUpdate, and push progress, completion and errors into the holder;
 * installReceiver closes the flow on a package-added broadcast.
 */
package cn.uc.gamesdk.core.updategame;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import cn.uc.gamesdk.core.account.widget.base.BaseController;
import cn.uc.gamesdk.core.activity.ActivityTracker;
import cn.uc.gamesdk.core.download.DownloadErrorMessages;
import cn.uc.gamesdk.core.download.DownloadListener;
import cn.uc.gamesdk.core.download.DownloadManager;
import cn.uc.gamesdk.core.download.DownloadPaths;
import cn.uc.gamesdk.core.download.Downloader;
import cn.uc.gamesdk.core.updategame.status.UpdateStatusHolder;
import cn.uc.gamesdk.core.upgrade.ChannelConfig;
import cn.uc.gamesdk.core.upgrade.ChannelWriter;
import cn.uc.gamesdk.core.upgrade.BrivoViaDownloadTask;
import cn.uc.gamesdk.core.upgrade.UpgradeManager;
import cn.uc.gamesdk.lib.common.ActivityCallback;
import cn.uc.gamesdk.lib.common.SdkSession;
import cn.uc.gamesdk.lib.log.SdkLogger;
import cn.uc.gamesdk.lib.log.StatsReporter;
import cn.uc.gamesdk.lib.log.StatsTracker;
import cn.uc.gamesdk.lib.util.SystemUtil;
import cn.uc.gamesdk.lib.util.apk.ApkInstaller;
import cn.uc.gamesdk.lib.util.security.DigestUtil;
import cn.uc.gamesdk.lib.util.text.StringUtil;
import cn.uc.gamesdk.platform.thread.UiThread;

/**
 * 类功能:管理下载升级包的流程
 */
public class UpdateGameController extends BaseController implements UpdateGameHandler {

    /**
     * Set by pauseDownload and cancelUpdate and cleared only by showUpdateDialog; being static, it
     * is shared by every controller instance and read through isPaused.
     */
    public static boolean paused = false;

    private final String logTag = "UpdateGameCtrl";

    /**
     * Created in the constructor with this controller as its handler; both listeners and the view
     * report through it, so it is the one place state, progress and errors live.
     */
    private final UpdateStatusHolder statusHolder;
    private UpdateInfo updateInfo;

    private Activity hostActivity;

    private int updateType;

    private boolean forced = false;

    private ActivityCallback<String> callback = null;

    private JSONObject configJson;

    /**
     * APK to install, set either from a cache hit in checkAndDownload or from a listener's
     * onSuccess; notifyInstalling reads it without checking it.
     */
    private String filePath;

    /**
     * Id reported by the Downloader path's onStart; -1 means none yet, and pause and cancel skip
     * ids still at -1.
     */
    private long startTaskId = -1;
    /**
     * Id from the BrivoVia path's onStart and from progress callbacks of both paths; -1 likewise
     * means nothing recorded yet.
     */
    private long taskId = -1;

    private String notice;

    private String downloadUrl;

    public UpdateGameController() {
        super();
        //创建状态管理器
        statusHolder = new UpdateStatusHolder(this);

    }

    /** 根据URL 来判断本地是否存在对应的下载缓存
     */
    public static String findCachedApk(String url) {
        // Cache files are keyed by the MD5 of the URL they were downloaded from, so the same URL
        // always maps to the same key.
        String md5 = DigestUtil.md5(url);

        File dir = new File(DownloadPaths.APK_DIR);
        if (dir.exists()) {
            File[] files = dir.listFiles();

            // listFiles gives null when the directory cannot be read; that and an empty directory
            // both return the empty-string "no cache" result.
            if (files == null || files.length == 0)
                return "";

            // Accepts names of the form key_size.apk with an alphanumeric key and a decimal size:
            // "ab12_2048.apk" gives group 1 "ab12" and group 2 "2048", and anything else is
            // skipped.
            Pattern p = Pattern.compile("^([a-zA-Z0-9]+)_([0-9]+)\\.apk$");

            for (File f : files) {
                String fn = f.getName();
                Matcher m = p.matcher(fn);

                if (m.find() && m.groupCount() >= 2) {
                    String name = m.group(1);
                    String size = m.group(2);

                    // A hit needs both the key equal to the URL hash and the size in the name
                    // equal to the file's real length, so a file of the right key but a different
                    // length is not returned.
                    if (StringUtil.isEqual(name, md5)
                            && StringUtil.isEqual(size, "" + f.length())) {
                        return fn;
                    }
                }
            }
        }
        return "";
    }

    public static boolean isPaused() {
        return paused;
    }


    /**
     * 上报统计
     */
    private void notifyInstalling() {
        // Records the install step, then hands filePath to the installer; no receiver is
        // registered here.
        StatsTracker.track("st_9game_downloading_c");
        StatsTracker.track("st_9game_install_e");

        ApkInstaller.install(filePath);
    }

    public void setUpdateType(int updateType) {
        this.updateType = updateType;
    }

    public void setUpdateInfo(UpdateInfo updateInfo) {
        this.updateInfo = updateInfo;
    }

    public void setCallback(ActivityCallback<String> callback) {
        this.callback = callback;
    }

    @Override
    public void startDownload() {

        // Without external storage no task starts and the holder gets an error message instead.
        if (SystemUtil.isExternalStorageAvailable()) {

            // The task is created and started off the calling thread; all its results come back
            // through brivoViaCallback.
            Thread t = new Thread() {
                @Override
                public void run() {
                    StatsTracker.track("st_9game_downloading_p");

                    int targetVersionCode = -1;
                    if (configJson != null) {
                        targetVersionCode = configJson.optInt(
                                "tarVer", -1);
                    }
                    //创建下载任务
                    BrivoViaDownloadTask task = new BrivoViaDownloadTask(
                            -1, false,
                            "2");
                    //设置回调
                    task.setListener(brivoViaCallback);

                    task.start();

                }
            };
            t.start();

        } else {
            statusHolder.setError("无法访问外部存储");
        }

    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    /**
     * 首先检查本地缓存,然后决定是否下载
     */
    @Override
    public void checkAndDownload() {

        /*
         * 1. 如果本地存在利用当前下载连接下载的升级包 直接跳过下载过程 2. 如果本地存在旧下载链接对应的升级包,直接跳过下载过程
         * 3. 其他情况则从头开始下载
         */
        String localApk = findCachedApk(downloadUrl);

        // Lookup order: first the cache for the current URL. Only if that misses and updateInfo's
        // oldApkUrl differs from the current URL is the old URL's cache tried. A fresh download
        // happens only when both miss.
        boolean succ = StringUtil.isEmpty(localApk);

        // 本地没有与URL相对应的缓存.
        if (succ && null != updateInfo && !updateInfo.oldApkUrl.equals(downloadUrl)) {
            // 当前请求的升级URL与bean中记录的oldApkUrl 不同.
            localApk = findCachedApk(updateInfo.oldApkUrl);
        }

        succ = StringUtil.isNotEmpty(localApk);

        if (succ) {
            // 本地存在缓存.
            filePath = new File(DownloadPaths.APK_DIR, localApk).getPath();
            statusHolder.onDownloadFinished();
        } else {
            // 本地不存在缓存数据

            if (SystemUtil.isExternalStorageAvailable()) {
                new Thread() {
                    @Override
                    public void run() {

                        // Events from this download go to downloadCallback; the file is written
                        // under the APK directory with the temp directory passed alongside.
                        Downloader downloader = new Downloader();
                        downloader.setListener(downloadCallback);
                        downloader.setUpdateInfo(updateInfo, 0);
                        downloader.download(downloadUrl, DownloadPaths.APK_DIR,
                                DownloadPaths.TEMP_DIR);

                    }
                }.start();
            } else {
                statusHolder.setError("无法访问外部存储");
            }
        }
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    private final BroadcastReceiver installReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Acts only on package-added broadcasts and only while the holder is in BrivoVia mode.
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)
                    && statusHolder.isBrivoViaMode()) {

                // 安装成功
                StatsTracker.track("st_9game_install_success_e");
                StatsTracker.track("st_9game_install_success_invoke_activity_e");

                isDownloadReady();

                /*---安装成功关闭更新的DIALOG---*/
                unregisterInstallReceiver();
                // The receiver is unregistered before the reset, so one install ends this
                // registration; a later onInstallReady or BrivoVia success must register again.
                statusHolder.reset();
            }
        }
    };

    /**
     * 将游戏的旧版本升级到安装状态 (安装)
     */
    @Override
    public void onPostpone() {
        // Installs without registering installReceiver, so no package-added handling follows,
        // unlike onInstallReady.
        notifyInstalling();
    }

    @Override
    public void onInstallReady() {
        // Registration comes before the install so the broadcast from this install cannot arrive
        // before the receiver exists.
        registerInstallReceiver();
        notifyInstalling();
    }

    @Override
    public void pauseDownload() {
        paused = true;
        DownloadManager downloadManager = DownloadManager.getInstance();

        // Only tasks whose onStart already reported an id can be paused here; a task still
        // starting is caught by its listener's onStart, which calls this again when the holder is
        // PAUSED.
        if (-1 != startTaskId) {
            downloadManager.pauseTask(startTaskId);
        }

        if (-1 != taskId) {
            downloadManager.pauseTask(taskId);
        }
    }

    @Override
    public void startOrResume() {
        // Resume goes through the same entry points as a first start; on the plain path the cache
        // is checked again first, so a finished file is not fetched twice.
        if (statusHolder.isBrivoViaMode()) {
            startDownload();
        } else {
            checkAndDownload();
        }

    }

    @Override
    public boolean isDownloadReady() {
        // Readiness comes only from UpgradeManager, not from this controller's filePath or state.
        return UpgradeManager.getInstance().isReady();
    }

    @Override
    public void cancelUpdate() {

        // Pauses the same way pauseDownload does before ending the flow.
        paused = true;

        DownloadManager downloadManager = DownloadManager.getInstance();
        if (-1 != startTaskId) {
            downloadManager.pauseTask(startTaskId);
        }

        if (-1 != taskId) {
            downloadManager.pauseTask(taskId);
        }

        /*
         * 关闭弹窗后通知更新结束; forced 时直接退出程序
         */

        statusHolder.onCancel();
        ActivityTracker.getInstance().finishUpdate();

        // A forced update cannot be declined, so cancelling exits the process; otherwise the
        // caller gets code -2 and any host activity is closed and released.
        if (forced) {
            SystemUtil.exit("", 1, false, false);
        } else {

            if (null != callback) {
                callback.callback(-2, "");
            }

            if (null != hostActivity) {

                // 立刻关闭Activity.
                ActivityTracker.getInstance().closeActivity(true);

                // 清空必要数据.
                hostActivity = null;
            }
        }
    }

    private final DownloadListener brivoViaCallback = new DownloadListener() {

        @Override
        public void onStart(long taskId) {
            // The BrivoVia path's id goes into taskId, which pause and cancel use.
            UpdateGameController.this.taskId = taskId; // 记录taskId

            StatsTracker.track("st_update_ad_down_c");
            StatsTracker.track("st_9game_download_e");

            // A pause requested before the id was known could not reach DownloadManager, so it is
            // applied now that the id exists.
            if (statusHolder.getState() == UpdateStatusHolder.State.PAUSED) {
                // 已经开始下载才进行的暂停操作
                pauseDownload();
            }

        }

        @Override
        public void onProgress(long taskId, int rate) {

            UpdateGameController.this.taskId = taskId;
            statusHolder.setProgress(rate);
        }

        @Override
        public void onSuccess(long taskId, String filePath) {
            // A success without a path is routed to onFail with code -1, which then shows whatever
            // DownloadErrorMessages maps -1 to.
            if (null == filePath) {
                // 文件异常
                SdkLogger.error(logTag, "onSuccess",
                        "异常:下载成功,但缺少文件路劲");
                onFail(taskId, -1);
                return;
            }

            UpdateGameController.this.filePath = filePath;

            // 这里在更新下载后进行一个上报
            int outerTaskId = 301002;
            StatsReporter.report(outerTaskId, true);

            statusHolder.onDownloadFinished();
            // Falls back to ChannelConfig.DEFAULT_CHANNEL_ID when no config is set or it has no
            // "channelId".
            String channelId = ChannelConfig.DEFAULT_CHANNEL_ID;
            if (configJson != null) {
                channelId = configJson.optString("channelId",
                        ChannelConfig.DEFAULT_CHANNEL_ID);
            }
            ChannelWriter channelWriter = new ChannelWriter();

            // Installs only if the channel id was written into the downloaded file, registering
            // the receiver first; on failure the holder shows an error and nothing is installed.
            if (channelWriter.write(new File(filePath), channelId, true)) {
                registerInstallReceiver();
                ApkInstaller.install(UpdateGameController.this.filePath);
            } else {
                SdkLogger.error(logTag, "onSuccess", "修改渠道失败");
                statusHolder.setError("修改渠道失败");
            }
        }

        @Override
        public void onStop(long taskId) {
        }

        @Override
        public void onFail(long taskId, int error) {

            SdkLogger.debug(logTag, "BrivoViaCallback.onFail", "Code:" + error);

            // 30001 与 30003 不提示错误
            if (error != 30001 && error != 30003) {
                // Every other code is shown as the message DownloadErrorMessages gives for it.
                String errorMessage = DownloadErrorMessages.getInstance().getMessage(error);
                statusHolder.setError(errorMessage);
            }
        }
    };

    /**
     * Listener for the plain Downloader path: no channel is written, the file is installed
     * directly and every failure code is shown.
     */
    private final DownloadListener downloadCallback = new DownloadListener() {

        @Override
        public void onStart(long taskId) {
            // The Downloader's id goes into startTaskId, kept apart from the BrivoVia path's
            // taskId.
            startTaskId = taskId; // 记录taskId

            if (statusHolder.getState() == UpdateStatusHolder.State.PAUSED) {
                // 已经开始下载才进行的暂停操作
                pauseDownload();
            }
        }

        @Override
        public void onProgress(long taskId, int rate) {
            UpdateGameController.this.taskId = taskId; // 记录taskId
            statusHolder.setProgress(rate);
        }

        @Override
        public void onSuccess(long taskId, String filePath) {
            // No install receiver is registered on this path, so nothing reacts when the package
            // is added.
            UpdateGameController.this.filePath = filePath;
            statusHolder.onDownloadFinished();
            ApkInstaller.install(UpdateGameController.this.filePath);
        }

        @Override
        public void onStop(long taskId) {
        }

        @Override
        public void onFail(long taskId, int error) {

            String errorMessage = DownloadErrorMessages.getInstance().getMessage(error);
            statusHolder.setError(errorMessage);

        }
    };

    public void registerInstallReceiver() {

        // 注册apk安装完成之后的广播事件
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        // Package-added broadcasts carry a package: data URI, so without this scheme the filter
        // would not match them.
        intentFilter.addDataScheme("package");

        SdkSession.context.registerReceiver(installReceiver,
                intentFilter);

    }

    public void unregisterInstallReceiver() {
        if (installReceiver != null) {
            SdkSession.context.unregisterReceiver(
                    installReceiver);
        }
    }

    public void showUpdateDialog() {
        // Clears the shared pause flag and builds the bean from the current forced, notice, URL
        // and type values, so their setters must run before this.
        paused = false;

        // 初始化bean
        statusHolder.setBean(new UpdateGameBean(forced, notice, downloadUrl,
                updateType));

        // 初始化状态.
        statusHolder.reset();

        // Once ActivityTracker supplies an activity it is kept for cancelUpdate, and its content
        // is replaced on the UI thread by a view bound to the shared holder.
        ActivityCallback<Activity> activityCallback = new ActivityCallback<Activity>() {
            public void onActivityReady(Integer what, final Activity activity) {

                hostActivity = activity;

                UiThread.post(new Runnable() {
                    @Override
                    public void run() {
                        UpdateGameView vc = new UpdateGameView(activity);
                        vc.setStatusHolder(statusHolder);
                        activity.setContentView(vc);
                    }
                });
            }

            @Override
            public void callback(Integer what, Activity result) {
                onActivityReady(what, result);
            }
        };

        // The activity request itself is also posted to the UI thread.
        UiThread.post(new Runnable() {

            @Override
            public void run() {
                ActivityTracker.getInstance().requestActivity(activityCallback);
            }
        });
    }
}
