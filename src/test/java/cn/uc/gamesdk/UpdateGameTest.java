/*
 * Tests the game-update flow end to end: UpdateGameController opens an SdkActivity showing an
 * UpdateGameDialog, and clicks on its buttons drive a download from a local HTTP server into a
 * temp file, pause and resume by Range, the final APK file, the install intent and the callback.
 * The server holds the first full response at HALF bytes until a latch opens, so a test can see a
 * half-done download, pause it and resume from the right offset. Helpers walk the shown views of
 * the latest dialog to read texts, click buttons by label and read the progress bar.
 */
package cn.uc.gamesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import cn.uc.gamesdk.core.activity.SdkActivity;
import cn.uc.gamesdk.core.download.DownloadPaths;
import cn.uc.gamesdk.core.updategame.UpdateGameController;
import cn.uc.gamesdk.core.updategame.UpdateGameDialog;
import cn.uc.gamesdk.core.updategame.UpdateGameDialogConfig;
import cn.uc.gamesdk.core.upgrade.UpgradeManager;
import cn.uc.gamesdk.lib.util.security.DigestUtil;

public class UpdateGameTest extends SdkTestCase {

    /**
     * 16384 bytes, where a first full response stalls; the apk is larger, so progress at that
     * point is well below 100.
     */
    private static final int HALF = 16384;

    /**
     * Built once per test instance and identical every time, because the random data uses a fixed
     * seed.
     */
    private final byte[] apk = zip();
    /**
     * The Range header of each request in arrival order, null for a full request; its size counts
     * how many downloads reached the server.
     */
    private final List<String> ranges = new ArrayList<>();
    /**
     * Counted down once to release a stalled first response; stopServer always counts it down so
     * no handler is left waiting out its 10-second timeout.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private HttpServer server;
    private UpdateGameController controller;
    private SdkActivity activity;
    /**
     * The what codes passed to the controller's callback, across every screen a test opens.
     */
    private final List<Integer> callbacks = new ArrayList<>();

    private static byte[] zip() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry("classes.dex"));
                byte[] data = new byte[40000];
                // 40000 random bytes barely compress, so the zip stays large enough for HALF to be
                // a true midpoint, and seed 1 keeps its bytes and length the same each run.
                new Random(1).nextBytes(data);
                zip.write(data);
            }
            return bytes.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Serves the APK with Range; a first whole request stops at HALF until the gate opens. */
    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A thread pool lets a resume request be served while the first response is still blocked
        // on the gate.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            // /missing answers 404 with no body, which makes a download fail on the client.
            if (exchange.getRequestURI().getPath().equals("/missing")) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            // Strips every non-digit, so a header like bytes=16384- gives the start offset 16384.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // 206 with the remaining length for a ranged request, 200 with the whole length
            // otherwise.
            exchange.sendResponseHeaders(range == null ? 200 : 206, apk.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                // Only a request from byte 0 stalls: the flush pushes the first HALF bytes to the
                // client before waiting up to 10 seconds, then the rest is sent from HALF.
                if (from == 0) {
                    out.write(apk, 0, HALF);
                    out.flush();
                    gate.await(10, TimeUnit.SECONDS);
                    from = HALF;
                }
                out.write(apk, from, apk.length - from);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        gate.countDown();
        server.stop(0);
        // brivoViaUrl is singleton state, so it is cleared to keep one test's value from reaching
        // the next.
        UpgradeManager.getInstance().brivoViaUrl = null;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Configures a controller, lets it start its activity, opens that started intent as a real
     * SdkActivity and returns the dialog that activity shows.
     */
    private Dialog openScreen(boolean forced, int updateType) {
        controller = new UpdateGameController();
        controller.setDownloadUrl(url("/game.apk"));
        controller.setNotice("新版本");
        controller.setForced(forced);
        controller.setUpdateType(updateType);
        controller.setCallback((what, result) -> callbacks.add(what));
        controller.showUpdateDialog();
        // Runs main-thread work queued by showUpdateDialog before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        activity = open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Lets the new activity show its dialog before the latest dialog is taken.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static List<View> views(View view, List<View> found) {
        // Only shown views are collected; hidden ones are skipped but their children are still
        // visited.
        if (view.isShown()) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    private static List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View view : views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>())) {
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    /**
     * Clicks the first shown button with this label and runs the main-thread work it queues; fails
     * with the shown texts when no button matches.
     */
    private static void click(String text) {
        for (View view : views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>())) {
            if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
                view.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(text + " not in " + texts());
    }

    /**
     * -1 when no progress bar is shown.
     */
    private static int bar() {
        for (View view : views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>())) {
            if (view instanceof ProgressBar) {
                return ((ProgressBar) view).getProgress();
            }
        }
        return -1;
    }

    /**
     * Takes the next started activity off the queue, which must be a VIEW intent, and returns its
     * file path; each call consumes one intent.
     */
    private static String installed() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getData().getPath();
    }

    @Test
    public void errorWithoutExternalStorage() throws Exception {
        // With storage removed, starting the update shows an error and a retry button instead of
        // downloading.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        openScreen(false, 0);
        // A non-forced screen shows the notice above the update and cancel buttons.
        assertEquals(List.of("新版本", "立即更新", "取消"), texts());
        click("立即更新");
        idleUntil(() -> texts().contains("无法访问外部存储"));
        assertTrue(texts().contains("重试"));
    }

    @Test
    public void checkAndDownloadPausesResumesInstallsAndUsesTheCache() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openScreen(false, 0);
        click("立即更新");
        // The temp file is named by the MD5 of the download URL plus .tmp.
        File temp = new File(DownloadPaths.TEMP_DIR, DigestUtil.md5(url("/game.apk")) + ".tmp");
        // Waits until the stalled server's first HALF bytes are on disk and the bar has moved.
        idleUntil(() -> temp.length() == HALF && bar() > 0);
        // Progress is whole percent: 16384 × 100 divided by the apk length, about 40 for this apk.
        assertEquals(HALF * 100 / apk.length, bar());

        // Pausing while the server stalls leaves the temp file at HALF; continuing sends a second
        // request.
        click("暂停下载");
        assertTrue(texts().contains("继续下载"));
        click("继续下载");
        idleUntil(() -> texts().contains("立即安装"));
        // The resume asks for the rest from byte HALF, so the server sends it without stalling.
        assertEquals("bytes=" + HALF + "-", ranges.get(1));
        // The finished file is named by the URL's MD5, an underscore and the byte length, with
        // .apk.
        File saved = new File(DownloadPaths.APK_DIR, DigestUtil.md5(url("/game.apk")) + "_" + apk.length + ".apk");
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        assertEquals(100, bar());
        // Finishing the download starts the installer by itself, before any click.
        assertEquals(saved.getPath(), installed());

        // Both 立即安装 and 稍后安装 launch the installer with the same saved file.
        click("立即安装");
        assertEquals(saved.getPath(), installed());
        click("稍后安装");
        assertEquals(saved.getPath(), installed());

        // Releases the first request's handler, which is still waiting at the gate after the
        // pause.
        gate.countDown();
        openScreen(false, 0);
        click("立即更新");
        assertTrue(texts().contains("立即安装"));
        // Still only two requests: the complete APK already saved is offered for install without
        // downloading again.
        assertEquals(2, ranges.size());
        click("立即安装");
        assertEquals(saved.getPath(), installed());
    }

    @Test
    public void startDownloadWritesChannelAndWaitsForInstall() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Opened up front so no response in this test stalls.
        gate.countDown();
        // With updateType 2 the download goes to brivoViaUrl when set; /missing answers 404, which
        // shows the server-error message.
        UpgradeManager.getInstance().brivoViaUrl = url("/missing");
        Dialog dialog = openScreen(false, 2);
        click("立即更新");
        idleUntil(() -> texts().contains("服务器异常，请稍后重试"));

        UpgradeManager.getInstance().brivoViaUrl = null;
        // Retry with brivoViaUrl cleared starts a download, so the screen switches to pause and
        // cancel.
        click("重试");
        // Gives the background download time to start before the looper runs the screen updates.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("新版本", "暂停下载", "取消"), texts());

        // Set before pausing, so the resumed download is expected to come from /client.apk.
        UpgradeManager.getInstance().brivoViaUrl = url("/client.apk");
        click("暂停下载");
        click("继续下载");
        idleUntil(() -> texts().contains("立即安装"));
        String path = installed();
        try (ZipFile client = new ZipFile(path)) {
            // The installed file's zip comment must be "0".
            assertEquals("0", client.getComment());
        }
        assertTrue(controller.isDownloadReady());

        // A package-added broadcast must close the dialog and leave no receiver registered for it.
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.client"));
        RuntimeEnvironment.getApplication().sendBroadcast(added);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(added).isEmpty());
    }

    @Test
    public void dialogAppliesConfigAndReportsButtonsAndHeight() throws Exception {
        // A host activity for using the dialog directly, without the controller.
        SdkActivity host = open(new Intent());
        UpdateGameDialog dialog = new UpdateGameDialog(host);
        UpdateGameDialogConfig config = new UpdateGameDialogConfig();
        // The width is applied as given, while the WRAP_CONTENT height is replaced by the measured
        // height of the content.
        config.width = 300;
        config.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // A classpath resource path, loaded as the window background.
        config.bgNormalPath = "/cn/uc/gamesdk/res/update_bg.png";
        config.notice = "n";
        config.leftText = "l";
        config.middleText = "m";
        config.rightText = "r";
        List<Integer> clicked = new ArrayList<>();
        dialog.showDialog(config, (d, which) -> clicked.add(which));
        shadowOf(Looper.getMainLooper()).idle();

        // Texts appear as the notice, then the left, middle and right buttons.
        assertEquals(List.of("n", "l", "m", "r"), texts());
        assertEquals(300, dialog.getWindow().getAttributes().width);
        int height = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0).getHeight();
        assertTrue(height > 0);
        assertEquals(height, dialog.getWindow().getAttributes().height);
        assertTrue(dialog.getWindow().getDecorView().getBackground() != null);
        click("l");
        click("m");
        click("r");
        assertEquals(List.of(UpdateGameDialog.BUTTON_LEFT, UpdateGameDialog.BUTTON_MIDDLE, UpdateGameDialog.BUTTON_RIGHT), clicked);

        // The dialog listens for this broadcast and sets its progress bar from the rate extra;
        // dismissing it unregisters that receiver.
        Intent rate = new Intent("cn.uc.gamesdk.lib.util.net.updaterate");
        RuntimeEnvironment.getApplication().sendBroadcast(rate.putExtra("rate", 42));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(42, bar());
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(rate).isEmpty());
    }

    @Test
    public void cancelClosesTheScreenOrExitsWhenForced() throws Exception {
        Dialog dialog = openScreen(false, 0);
        click("取消");
        // Cancel reports what -2 to the callback, finishes the activity and closes the dialog.
        assertEquals(List.of(-2), callbacks);
        assertTrue(activity.isFinishing());
        assertFalse(dialog.isShowing());

        dialog = openScreen(true, 0);
        // A forced update replaces cancel with an exit-game button.
        assertEquals(List.of("新版本", "立即更新", "退出游戏"), texts());
        click("退出游戏");
        // The list still holds only the first -2, so exiting a forced update adds no callback.
        assertEquals(List.of(-2), callbacks);
        assertTrue(activity.isFinishing());
        assertFalse(dialog.isShowing());
    }
}
