/*
 * Holds the update flow's state, progress and error for one UpdateGameHandler. Every state change
 * goes through changeState, which tells the listener the current progress and the new state. start
 * and pause also forward to the handler, and setProgress broadcasts each rate.
 */
package cn.uc.gamesdk.core.updategame.status;

import android.content.Intent;

import cn.uc.gamesdk.core.updategame.UpdateGameBean;
import cn.uc.gamesdk.core.updategame.UpdateGameHandler;
import cn.uc.gamesdk.lib.common.ActivityCallback;
import cn.uc.gamesdk.lib.common.SdkSession;

/**
 * 更新流程的状态，状态变化时通知界面
 */
public class UpdateStatusHolder {

    public enum State {
        READY, DOWNLOADING, PAUSED, ERROR, FINISHED, CANCELED
    }

    private final UpdateGameHandler handler;
    private UpdateGameBean bean;
    /**
     * Volatile, so a state set on one thread is seen by the others.
     */
    private volatile State state = State.READY;
    private int progress;
    private String error;
    private ActivityCallback<State> listener;

    public UpdateStatusHolder(UpdateGameHandler handler) {
        this.handler = handler;
    }

    private void changeState(State state) {
        this.state = state;
        // A listener is optional; changes made before setListener are only stored.
        if (listener != null) {
            listener.callback(progress, state);
        }
    }

    public void setListener(ActivityCallback<State> listener) {
        this.listener = listener;
    }

    public UpdateGameHandler getHandler() {
        return handler;
    }

    public void setBean(UpdateGameBean bean) {
        this.bean = bean;
    }

    public UpdateGameBean getBean() {
        return bean;
    }

    public State getState() {
        return state;
    }

    public int getProgress() {
        return progress;
    }

    public String getError() {
        return error;
    }

    public boolean isBrivoViaMode() {
        return bean != null && bean.updateType == UpdateGameBean.TYPE_BRIVOVIA;
    }

    public void reset() {
        // Clears progress and error, then notifies with READY, which UpdateGameView treats as
        // closing the dialog.
        progress = 0;
        error = null;
        changeState(State.READY);
    }

    /** 开始或继续下载 */
    public void start() {
        // The state is set first, so calls made back during startOrResume already see DOWNLOADING.
        changeState(State.DOWNLOADING);
        handler.startOrResume();
    }

    public void pause() {
        changeState(State.PAUSED);
        handler.pauseDownload();
    }

    /** 更新进度，并广播给更新弹窗 */
    public void setProgress(int rate) {
        progress = rate;
        // The rate goes out as an Intent broadcast with extra "rate", so SdkSession.context must
        // be set beforehand.
        Intent intent = new Intent("cn.uc.gamesdk.lib.util.net.updaterate");
        intent.putExtra("rate", rate);
        SdkSession.context.sendBroadcast(intent);
        // The first progress report while READY moves the flow to DOWNLOADING.
        if (state == State.READY) {
            changeState(State.DOWNLOADING);
        }
    }

    public void setError(String error) {
        this.error = error;
        changeState(State.ERROR);
    }

    public void onDownloadFinished() {
        // Progress is forced to 100, so the finished dialog shows a full bar when show restores
        // the progress.
        progress = 100;
        changeState(State.FINISHED);
    }

    public void onCancel() {
        changeState(State.CANCELED);
    }
}
