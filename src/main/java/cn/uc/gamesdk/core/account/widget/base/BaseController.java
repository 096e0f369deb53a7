package cn.uc.gamesdk.core.account.widget.base;

/**
 * 界面流程控制器的基类
 */
public abstract class BaseController {
}
