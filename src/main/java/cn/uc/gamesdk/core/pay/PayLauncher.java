/*
 * Holds the game's pay result listener and starts Alipay payments by reflection, so the SDK runs
 * without the Alipay library present.
 */
package cn.uc.gamesdk.core.pay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import cn.uc.gamesdk.lib.common.ActivityCallback;
import cn.uc.gamesdk.lib.info.OrderInfo;
import cn.uc.gamesdk.lib.log.SdkLogger;

/**
 * 启动支付并通知游戏支付结果
 * 
 */
public class PayLauncher {

	/** 游戏设置的支付结果监听，what为结果码 */
	public static ActivityCallback< OrderInfo > payListener;

	public static void notifyPayResult( OrderInfo orderInfo, int code ) {
		if ( payListener != null ) {
			payListener.callback( code, orderInfo );
		}
	}

	/**
	 * 在工作线程中调用支付宝支付：结果以what=1发给handler，没有支付宝SDK时what=-1
	 */
	public static void startPay( final Context context, final String payInfo, final Handler handler ) {
		new Thread() {

			@Override
			public void run() {
				try {
					// Any failure here, including a missing class or a context that is not an
					// Activity, ends in the what=-1 message.
					Class< ? > payTask = Class.forName( "com.alipay.sdk.app.PayTask" );
					Object task = payTask.getConstructor( Activity.class ).newInstance( context );
					Object result = payTask.getMethod( "pay", String.class ).invoke( task, payInfo );
					// The handler delivers the message on its own thread, with pay's return value
					// as obj.
					handler.obtainMessage( 1, result ).sendToTarget();
				} catch ( Exception e ) {
					SdkLogger.warn( "PayLauncher", "startPay", "支付宝SDK不可用: " + e );
					handler.obtainMessage( -1 ).sendToTarget();
				}
			}
		}.start();
	}
}
