package cn.uc.gamesdk.core.upgrade;

/**
 * 渠道配置
 */
public class ChannelConfig {

    /** 游戏没有配置渠道时写入安装包的渠道号 */
    public static final String DEFAULT_CHANNEL_ID = "0";
}
