/*
 * Immutable description of one update. forced turns the right button into 退出游戏, and updateType
 * equal to TYPE_BRIVOVIA puts UpdateStatusHolder into BrivoVia mode.
 */
package cn.uc.gamesdk.core.updategame;

/**
 * 一次更新的内容
 */
public class UpdateGameBean {

    /** updateType: 下载BrivoVia客户端 */
    public static final int TYPE_BRIVOVIA = 2;

    public final boolean forced;
    public final String notice;
    public final String downloadUrl;
    public final int updateType;

    public UpdateGameBean(boolean forced, String notice, String downloadUrl, int updateType) {
        this.forced = forced;
        this.notice = notice;
        this.downloadUrl = downloadUrl;
        this.updateType = updateType;
    }
}
