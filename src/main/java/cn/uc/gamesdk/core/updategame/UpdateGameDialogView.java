/*
 * Builds the update dialog's vertical body in code: notice text, a 0 to 100 progress bar and a row
 * of three buttons. applyConfig fills the text and hides buttons that have no label. Click
 * listeners are set per button, and after the first layout the height is passed back to the owning
 * UpdateGameDialog.
 */
package cn.uc.gamesdk.core.updategame;

import android.app.Activity;
import android.graphics.Color;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.uc.gamesdk.lib.common.ActivityCallback;

/**
 * 更新弹窗的内容：公告、进度条、三个按钮
 */
public class UpdateGameDialogView extends LinearLayout {

    private final ActivityCallback<Integer> sizeCallback;
    private final TextView noticeView;
    private final ProgressBar progressBar;
    private final Button leftButton;
    private final Button middleButton;
    private final Button rightButton;

    public UpdateGameDialogView(Activity activity, UpdateGameDialog dialog) {
        super(activity);
        // The dialog is kept only as a callback for the measured height.
        sizeCallback = dialog;
        setOrientation(VERTICAL);
        // 16 dp converted to pixels; at density 2.0 this is 32.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);

        noticeView = new TextView(activity);
        noticeView.setTextColor(Color.WHITE);
        addView(noticeView);

        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // Max 100, so download percentages map straight onto the bar.
        progressBar.setMax(100);
        addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(activity);
        leftButton = addButton(buttons);
        middleButton = addButton(buttons);
        rightButton = addButton(buttons);
        addView(buttons);
    }

    private Button addButton(LinearLayout row) {
        Button button = new Button(getContext());
        // Zero width with weight 1 splits the row evenly among the visible buttons.
        row.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    private static void applyText(Button button, String text) {
        button.setText(text);
        // GONE rather than INVISIBLE, so a hidden button takes no room and the others widen.
        button.setVisibility(text == null ? GONE : VISIBLE);
    }

    public void applyConfig(UpdateGameDialogConfig config) {
        noticeView.setText(config.notice);
        applyText(leftButton, config.leftText);
        applyText(middleButton, config.middleText);
        applyText(rightButton, config.rightText);
    }

    public void setOnLeftClickListener(OnClickListener listener) {
        leftButton.setOnClickListener(listener);
    }

    public void setOnMiddleClickListener(OnClickListener listener) {
        middleButton.setOnClickListener(listener);
    }

    public void setOnRightClickListener(OnClickListener listener) {
        rightButton.setOnClickListener(listener);
    }

    public void setProgress(int rate) {
        progressBar.setProgress(rate);
    }

    /** 第一次布局后把高度告诉弹窗 */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Fires when the view grows from zero height, as on the first layout, passing the new
        // height as the result with what 0.
        if (oldh == 0) {
            sizeCallback.callback(0, h);
        }
    }
}
