/*
 * Plain values that UpdateGameView fills for each state and passes to UpdateGameDialog.showDialog.
 */
package cn.uc.gamesdk.core.updategame;

/**
 * 更新弹窗的配置
 */
public class UpdateGameDialogConfig {

    public int width;
    public int height;
    public String bgNormalPath;
    public String notice;

    /** 按钮文字，为null时不显示该按钮 */
    public String leftText;
    public String middleText;
    public String rightText;
}
