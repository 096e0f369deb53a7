/*
 * Downloads one URL per call on the calling thread, reporting to the listener under a fresh task
 * id. A partial file named by the URL's md5 in the temp directory is resumed with an HTTP Range
 * request. The finished file is then renamed into the APK directory, with its final byte count in
 * the name.
 */
package cn.uc.gamesdk.core.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import cn.uc.gamesdk.core.updategame.UpdateInfo;
import cn.uc.gamesdk.lib.util.security.DigestUtil;
import cn.uc.gamesdk.lib.util.text.StringUtil;

/**
 * HTTP下载安装包：在临时目录续传，完成后移到 apkDir/<md5(url)>_<大小>.apk
 */
public class Downloader {

    public static final int ERROR_RUNNING = 30001;
    public static final int ERROR_NETWORK = 30002;
    public static final int ERROR_NO_URL = 30003;
    public static final int ERROR_FILE = 30004;
    public static final int ERROR_SERVER = 30005;

    private DownloadListener listener;

    private UpdateInfo updateInfo;

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /** 下载成功后在updateInfo中记下下载地址 */
    public void setUpdateInfo(UpdateInfo updateInfo, int flags) {
        this.updateInfo = updateInfo;
    }

    public void download(String url, String apkDir, String tempDir) {
        DownloadManager manager = DownloadManager.getInstance();
        long taskId = manager.newTask();
        listener.onStart(taskId);
        if (StringUtil.isEmpty(url)) {
            listener.onFail(taskId, ERROR_NO_URL);
            return;
        }

        HttpURLConnection conn = null;
        try {
            String name = DigestUtil.md5(url);
            File temp = new File(tempDir, name + ".tmp");
            temp.getParentFile().mkdirs();
            // Bytes already saved by an earlier run; this is 0 when no temp file exists.
            long done = temp.length();

            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestProperty("Range", "bytes=" + done + "-");
            int status = conn.getResponseCode();
            // A 200 reply ignores the range and sends the whole file, so counting restarts and the
            // file is overwritten below rather than appended.
            if (status == HttpURLConnection.HTTP_OK) {
                done = 0;
            } else if (status != HttpURLConnection.HTTP_PARTIAL) {
                listener.onFail(taskId, ERROR_SERVER);
                return;
            }
            // The content length covers only the remaining part; for example, 400 bytes kept plus
            // a 600-byte 206 reply gives a total of 1000.
            long total = done + conn.getContentLength();

            int lastRate = -1;
            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(temp, done > 0)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked before each write, so a pause leaves the temp file in place for a
                    // later resume.
                    if (manager.isPaused(taskId)) {
                        listener.onStop(taskId);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // Continuing the example, done 500 gives rate 50. Listeners hear each
                    // percentage once, and lastRate starting at -1 makes the first chunk always
                    // report.
                    int rate = (int) (done * 100 / total);
                    if (rate != lastRate) {
                        listener.onProgress(taskId, lastRate = rate);
                    }
                }
            }

            // done now equals the file size, so 1000 bytes gives <md5>_1000.apk.
            File apk = new File(apkDir, name + "_" + done + ".apk");
            apk.getParentFile().mkdirs();
            if (!temp.renameTo(apk)) {
                listener.onFail(taskId, ERROR_FILE);
                return;
            }
            if (updateInfo != null) {
                updateInfo.oldApkUrl = url;
            }
            listener.onSuccess(taskId, apk.getPath());
        } catch (MalformedURLException e) {
            listener.onFail(taskId, ERROR_NO_URL);
        } catch (IOException e) {
            listener.onFail(taskId, ERROR_NETWORK);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
