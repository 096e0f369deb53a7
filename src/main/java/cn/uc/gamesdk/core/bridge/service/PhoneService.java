/*
 * Handles one synchronous bridge action that sends an SMS built from a script-supplied number and
 * text. smsSendMessage checks, in order, that the SIM is ready, that SEND_SMS is granted and that
 * both inputs are non-empty, and each failure returns its own error message. Only then is the text
 * handed to the default SmsManager.
 */
package cn.uc.gamesdk.core.bridge.service;

import android.telephony.SmsManager;

import cn.uc.gamesdk.core.bridge.api.Service;
import cn.uc.gamesdk.core.bridge.api.ServiceResult;
import cn.uc.gamesdk.lib.common.SdkSession;
import cn.uc.gamesdk.lib.log.SdkLogger;
import cn.uc.gamesdk.lib.util.PermissionUtil;
import cn.uc.gamesdk.lib.util.SimUtil;
import cn.uc.gamesdk.lib.util.text.StringUtil;

import org.json.JSONObject;

/**
 * 电话相关Service
 * 
 */
public class PhoneService extends Service {

	public static final String CLASS_NAME = "PhoneService";

	// Actions
	public static final String METHOD_SMS_SEND_MESSAGE = "smsSendMessage";

	/**
	 * 执行同步调用，发送短信
	 */
	@Override
	public ServiceResult execute( String action, JSONObject paramObj, String callbackId ) {
		// action must be non-null because equals is called on it; any other action returns null.
		if ( action.equals( METHOD_SMS_SEND_MESSAGE ) ) {
			return smsSendMessage( paramObj );
		}

		return null;
	}

	@Override
	public boolean isSynch( String action ) {
		return true;
	}

	/**
	 * 发送短信
	 * 
	 */
	public ServiceResult smsSendMessage( JSONObject paramObj ) {
		// Missing parameters become empty strings, which the isNotEmpty check below rejects with
		// an error.
		String dstAddr = paramObj.optString( "dstAddr" );
		String text = paramObj.optString( "text" );

		// 判断SIM卡是否可用
		if ( !SimUtil.isSimReady( SdkSession.context ) ) {
			SdkLogger.debug( CLASS_NAME, "smsSendMessage", "SIM卡不可用" );
			return ServiceResultConverter.toErrorResult( "SIM卡不可用" );
		}

		// 判断权限
		if ( !PermissionUtil.hasPermission( ctx.getContext(), "android.permission.SEND_SMS" ) ) {
			SdkLogger.debug( CLASS_NAME, "smsSendMessage", "应用程序没有发送短信的权限" );

			return ServiceResultConverter.toErrorResult( "应用程序没有发送短信的权限" );
		}

		// 没问题，开始发送短信
		try {
			if ( StringUtil.isNotEmpty( dstAddr ) && StringUtil.isNotEmpty( text ) ) {
				SmsManager smsManager = SmsManager.getDefault();
				// With null sent and delivery intents, success here only means the text was handed
				// to SmsManager, not that it was delivered.
				smsManager.sendTextMessage( dstAddr, null, text, null, null );
			} else {
				return ServiceResultConverter.toErrorResult( "短信号码或内容为空" );
			}
		} catch ( Exception e ) {
			// Any exception from sending is reported and collapsed into one generic failure
			// message.
			SdkLogger.report( CLASS_NAME, "smsSendMessage", "unknown", "", e, 2, "core_4.1.8.6" );
			return ServiceResultConverter.toErrorResult( "发送短信失败" );
		}

		return ServiceResultConverter.toWrapSuccessResult( null );
	}
}
