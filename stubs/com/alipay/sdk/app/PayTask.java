package com.alipay.sdk.app;

import android.app.Activity;

/**
 * 支付宝支付SDK的替身（计费服务不在此重建）：不收款，每次都回答用户取消（6001）。
 */
public class PayTask {

	/**
	 * The activity is ignored here, whereas the real SDK uses it to open its payment screens.
	 */
	public PayTask( Activity activity ) {
	}

	public String pay( String payInfo ) {
		return "resultStatus={6001};memo={用户取消};result={}";
	}
}
