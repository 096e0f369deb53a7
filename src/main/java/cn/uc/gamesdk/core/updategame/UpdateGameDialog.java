/*
 * Shows the update prompt as a dialog that the user cannot cancel, sized and styled from an
 * UpdateGameDialogConfig. showDialog stores the config and builds an UpdateGameDialogView. It maps
 * the view's three buttons to BUTTON_LEFT, BUTTON_MIDDLE and BUTTON_RIGHT on one click listener.
 * It also registers a broadcast receiver that feeds "rate" values into the view's progress bar.
 * The receiver lives from showDialog until dismissal, when onDismiss unregisters it. As an
 * ActivityCallback<Integer>, the dialog also lets the content change the window height.
 */
package cn.uc.gamesdk.core.updategame;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import cn.uc.gamesdk.core.dialog.BaseDialog;
import cn.uc.gamesdk.core.widget.drawable.DrawableLoader;
import cn.uc.gamesdk.lib.common.ActivityCallback;
import cn.uc.gamesdk.lib.common.SdkSession;
import cn.uc.gamesdk.lib.log.SdkLogger;
import cn.uc.gamesdk.lib.util.text.StringUtil;

/** 更新游戏弹窗
 */
public class UpdateGameDialog extends BaseDialog
        implements DialogInterface.OnDismissListener, ActivityCallback<Integer> {

    private static final String LOG_TAG = "UpdateGameDialog";

    /**
     * Codes passed as the which argument to the listener handed to showDialog.
     */
    public static final int BUTTON_MIDDLE = 2;
    public static final int BUTTON_RIGHT = 3;

    public static final int BUTTON_LEFT = 1;
    private ProgressReceiver progressReceiver = null;
    private UpdateGameDialogConfig config = null;

    public UpdateGameDialog(Activity ctx) {
        super(ctx);
        // The back key and outside touches cannot close it, so dismissal comes only from code such
        // as a button handler.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setOnDismissListener(this);
    }

    private void registerProgressReceiver(UpdateGameDialogView view) {
        // Registers at most once per dialog even if showDialog runs again, while the progress is
        // reset to 0 on every call.
        if (progressReceiver == null) {
            SdkLogger.debug(LOG_TAG, "registerReceiver", "注册更新进度广播");
            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.uc.gamesdk.lib.util.net.updaterate");
            progressReceiver = new ProgressReceiver();
            SdkSession.context.registerReceiver(progressReceiver,
                    filter);
        }
        view.setProgress(0);
    }

    @Override
    protected void applyContentView(View view) {
        super.setContentView(view);
    }

    public void showDialog(UpdateGameDialogConfig config, DialogInterface.OnClickListener onClickListener) {

        //保存弹窗配置
        this.config = config;
        //设置弹窗宽度高度
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Width and height come straight from the config; resizeWindow later reuses config.width.
        params.width = config.width;
        params.height = config.height;

        getWindow().setBackgroundDrawable(
                DrawableLoader.load(getOwnerActivity(),
                        config.bgNormalPath));

        //获取内容布局
        UpdateGameDialogView contentView = new UpdateGameDialogView(getOwnerActivity(), this);

        //设置内容组件的属性和事件
        contentView.applyConfig(config);//所有属性
        // Buttons and the progress receiver are wired before the body is shown.
        bindButtons(contentView, onClickListener);//按钮点击事件
        // 绑定下载进度广播
        registerProgressReceiver(contentView);//进度事件（需要传入内容当前控件）

        //设置内容
        showBody(contentView);//设置内容（传入内容当前控件）
    }

    public void bindButtons(UpdateGameDialogView contentView, DialogInterface.OnClickListener onClickListener) {
        contentView.setOnLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button forwards this dialog and its own code to the one shared listener.
                onClickListener.onClick(UpdateGameDialog.this, BUTTON_LEFT);
            }
        });

        contentView.setOnMiddleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickListener.onClick(UpdateGameDialog.this, BUTTON_MIDDLE);
            }
        });

        contentView.setOnRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickListener.onClick(UpdateGameDialog.this, BUTTON_RIGHT);
            }
        });
    }

    public void resizeWindow(Integer what, Integer height) {
        // Only the height changes; the width stays config.width, so showDialog must have stored a
        // config first, and the what argument is ignored.
        getWindow().setLayout(config.width, height);
    }

    @Override
    public void callback(Integer what, Integer result) {
        resizeWindow(what, result);
    }

    public UpdateGameDialogConfig getConfig() {
        return config;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The null check and reset let repeated dismissals pass and let a later showDialog
        // register again.
        if (progressReceiver != null) {
            SdkLogger.debug(LOG_TAG, "registerReceiver", "注销更新进度广播");
            SdkSession.context.unregisterReceiver(progressReceiver);
            progressReceiver = null;
        }
    }

    //进度更新--回调监听子类
    private class ProgressReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Same action string as the filter set in registerProgressReceiver.
            if (StringUtil.isEqual(action, "cn.uc.gamesdk.lib.util.net.updaterate")) {

                Bundle extras = intent.getExtras();
                // The rate is read from the "rate" extra and applied to the base class's
                // contentLayout, which must be an UpdateGameDialogView when a broadcast arrives.
                int rate = extras.getInt("rate");

                SdkLogger.debug(LOG_TAG, "receiver", "更新进度:" + rate);

                //获得视图进度条
                UpdateGameDialogView bodyView = (UpdateGameDialogView) UpdateGameDialog.this.contentLayout;
                //设置进度变化
                bodyView.setProgress(rate);
            }
        }
    }
}
