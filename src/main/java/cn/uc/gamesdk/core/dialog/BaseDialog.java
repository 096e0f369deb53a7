/*
 * Base for SDK dialogs tied to an activity. Subclasses place content through applyContentView, and
 * showBody swaps the content and shows the dialog if it is hidden.
 */
package cn.uc.gamesdk.core.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;

/**
 * SDK弹窗的基类
 */
public abstract class BaseDialog extends Dialog {

    /** 当前显示的内容 */
    protected View contentLayout;

    public BaseDialog(Activity activity) {
        super(activity);
        setOwnerActivity(activity);
        // Window features must be requested before any content is set, so this runs in the
        // constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /** 把内容设置到窗口 */
    protected abstract void applyContentView(View view);

    /** 保存、设置并显示内容 */
    public void showBody(View view) {
        contentLayout = view;
        applyContentView(view);
        if (!isShowing()) {
            show();
        }
    }
}
