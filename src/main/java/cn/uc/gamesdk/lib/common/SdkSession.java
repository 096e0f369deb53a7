package cn.uc.gamesdk.lib.common;

import android.content.Context;

import cn.uc.gamesdk.lib.info.PaymentInfo;

/**
 * SDK会话数据，由游戏设置
 * 
 */
public class SdkSession {

	/** 游戏的Context */
	public static Context context;

	/** 当前会话id */
	public static String sid;

	/** 游戏在打开支付页面前填写的订单信息 */
	public static PaymentInfo paymentInfo;
}
