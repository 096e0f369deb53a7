/*
 * Shows one reused update dialog whose content follows the UpdateStatusHolder's state, and turns
 * button clicks into holder or handler calls. It registers itself as the holder's listener, so
 * each state change rebuilds the dialog on the UI thread. READY or CANCELED closes the dialog
 * instead.
 */
package cn.uc.gamesdk.core.updategame;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.uc.gamesdk.core.updategame.status.UpdateStatusHolder;
import cn.uc.gamesdk.core.updategame.status.UpdateStatusHolder.State;
import cn.uc.gamesdk.lib.common.ActivityCallback;
import cn.uc.gamesdk.platform.thread.UiThread;

/**
 * SDK界面中的更新界面：按状态显示更新弹窗，把按钮交给UpdateGameHandler
 */
public class UpdateGameView extends FrameLayout
        implements ActivityCallback<State>, DialogInterface.OnClickListener {

    private final UpdateGameDialog dialog;

    private UpdateStatusHolder statusHolder;

    public UpdateGameView(Activity activity) {
        super(activity);
        dialog = new UpdateGameDialog(activity);
    }

    public void setStatusHolder(UpdateStatusHolder statusHolder) {
        // Must come before any click or state change, since both read statusHolder; the current
        // state is shown at once.
        this.statusHolder = statusHolder;
        statusHolder.setListener(this);
        show(statusHolder.getState());
    }

    /** 状态变化：重置（安装成功）或取消时关闭弹窗 */
    @Override
    public void callback(Integer progress, final State state) {
        // State changes may arrive off the UI thread, so dialog work is posted to the UI thread.
        UiThread.post(new Runnable() {
            @Override
            public void run() {
                if (state == State.READY || state == State.CANCELED) {
                    dialog.dismiss();
                } else {
                    show(state);
                }
            }
        });
    }

    private void show(State state) {
        UpdateGameDialogConfig config = new UpdateGameDialogConfig();
        // Four fifths of the screen width, for example 864 pixels on a 1080-pixel screen.
        config.width = getResources().getDisplayMetrics().widthPixels * 4 / 5;
        config.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        config.bgNormalPath = "/cn/uc/gamesdk/res/update_bg.png";
        config.notice = statusHolder.getBean().notice;
        // Forced updates label the cancel button 退出游戏.
        config.rightText = statusHolder.getBean().forced ? "退出游戏" : "取消";
        switch (state) {
            case DOWNLOADING:
                config.leftText = "暂停下载";
                break;
            case PAUSED:
                config.leftText = "继续下载";
                break;
            case ERROR:
                config.notice = statusHolder.getError();
                config.leftText = "重试";
                break;
            case FINISHED:
                config.leftText = "立即安装";
                config.middleText = "稍后安装";
                break;
            // READY, and any state not listed, gets 立即更新.
            default:
                config.leftText = "立即更新";
        }
        dialog.showDialog(config, this);
        // Skipped in READY because setProgress would switch READY to DOWNLOADING.
        if (state != State.READY) {
            // 新的内容从0开始，恢复当前进度
            statusHolder.setProgress(statusHolder.getProgress());
        }
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        UpdateGameHandler handler = statusHolder.getHandler();
        // Right always cancels and middle always postpones, while the left button's action depends
        // on the state.
        if (which == UpdateGameDialog.BUTTON_RIGHT) {
            handler.cancelUpdate();
        } else if (which == UpdateGameDialog.BUTTON_MIDDLE) {
            handler.onPostpone();
        } else if (statusHolder.getState() == State.DOWNLOADING) {
            statusHolder.pause();
        } else if (statusHolder.getState() == State.FINISHED) {
            handler.onInstallReady();
        } else {
            // READY, PAUSED and ERROR all start or resume the download.
            statusHolder.start();
        }
    }
}
