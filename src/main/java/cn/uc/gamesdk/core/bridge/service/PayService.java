/*
 * Dispatches payment-related bridge actions, named by a string, to private handlers and returns
 * each answer as a ServiceResult built by ServiceResultConverter. Payment info, payment
 * notification, exit, AES encryption and the supported-action list return their result directly.
 * The two plugin payment actions start a payment on the UI thread and return a kept NO_RESULT at
 * once. The payment outcome arrives later in a Handler and is pushed to the script side with
 * sendJavascript under the same callbackId. isSynch tells the caller which actions run
 * asynchronously.
 */
package cn.uc.gamesdk.core.bridge.service;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import cn.uc.gamesdk.core.activity.ActivityTracker;
import cn.uc.gamesdk.core.bridge.api.Service;
import cn.uc.gamesdk.core.bridge.api.ServiceResult;
import cn.uc.gamesdk.core.pay.PayLauncher;
import cn.uc.gamesdk.core.pay.alipay.BaseHelper;
import cn.uc.gamesdk.lib.common.ActivityCallback;
import cn.uc.gamesdk.lib.common.SdkSession;
import cn.uc.gamesdk.lib.log.SdkLogger;
import cn.uc.gamesdk.lib.net.SdkResponse;
import cn.uc.gamesdk.lib.info.OrderInfo;
import cn.uc.gamesdk.lib.info.PaymentInfo;
import cn.uc.gamesdk.lib.util.security.Base64Util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付Service
 * 
 */
public class PayService extends Service {

	// Strings
	private static final String CLASS_NAME = "PayService";
	/**
	 * Action names matched by execute and isSynch; getSupports also advertises some of them to the
	 * script side.
	 */
	private static final String METHOD_GET_PAYMENT_INFO = "getPaymentInfo";
	private static final String METHOD_PAY_NOTIFY_CP = "payNotifyCp";
	private static final String METHOD_CMCC_PAY = "cmccPay";

	private static final String METHOD_EXIT_SDK = "exitSdk";

	private static final String METHOD_ALIX_PAY = "alixPay";

	private static final String METHOD_CMCC_GAME_PAY = "cmccGamePay";
	private static final String METHOD_AES_ENCRYPT = "aesEncrypt";
	private static final String METHOD_SIMPLE_ALIPAY = "simpleAlipay";

	private static final String METHOD_GET_SUPPORTS = "getSupports";

	/**
	 * 获取AES加密结果
	 */
	private ServiceResult aesEncrypt( JSONObject jsonObj ) {
		// A missing key falls back to the empty string, so it fails the length check below and
		// returns an error instead of reaching the cipher.
		String key = jsonObj.optString( "key", "" );
		String plaintext = jsonObj.optString( "plaintext", "" );

		// The key string must have exactly 16 chars. Its bytes serve as both the AES key and the
		// CBC IV, so a 16-char ASCII key gives the 16 bytes AES-128 needs. Multi-byte characters
		// give a different byte count, and init then throws into the catch below.
		if ( key == null || key.length() != 16 ) {
			return ServiceResultConverter.toErrorResult( "key格式不对" );
		} else {

			try {
				byte[] keyBytes = key.getBytes();
				SecretKeySpec secretKey = new SecretKeySpec( keyBytes, "AES" );
				Cipher cipher = Cipher.getInstance( "AES/CBC/PKCS5Padding" );
				IvParameterSpec iv = new IvParameterSpec( keyBytes );
				cipher.init( Cipher.ENCRYPT_MODE, secretKey, iv );
				// The plaintext is encoded as UTF-8, and PKCS5 padding rounds it up to a multiple
				// of 16 bytes. For example, 5 input bytes give 16 ciphertext bytes and 16 input
				// bytes give 32; the ciphertext is then Base64-encoded into text.
				byte[] ciphertextByte = cipher.doFinal( plaintext.getBytes( "UTF-8" ) );
				String ciphertext = new String( Base64Util.encode( ciphertextByte ) );

				JSONObject dataJsonObj = new JSONObject();
				dataJsonObj.put( "ciphertext", ciphertext );
				// The result is the payload {"data":{"ciphertext":...},"success":true}. Any
				// exception from cipher setup or encoding becomes an error result carrying the
				// exception message.
				return ServiceResultConverter.toWrapSuccessResult( dataJsonObj );
			} catch ( Exception e ) {

				return ServiceResultConverter.toErrorResult( "AES加密失败", e );
			}
		}
	}

	/**
	 * 支付宝支付
	 * 
	 */
	private ServiceResult alixPay( JSONObject paramObj, final String callbackId ) {
		// payInfo is null when absent and is handed to PayLauncher.startPay as is.
		final String payInfo = paramObj.optString( "payInfo", null );

		// The Handler is created inside this UI-thread Runnable because new Handler() binds to the
		// Looper of the creating thread. The UI thread has one, so handleMessage later runs on the
		// main thread.
		ctx.runOnUiThread( new Runnable() {

			@Override
			public void run() {
				// 支付插件回调
				Handler callbackHandler = new Handler() {

					@Override
					public void handleMessage( Message msg ) {

						try {
							String strRet = (String)msg.obj;
							SdkLogger.debug( CLASS_NAME, "alixPay", "in callbackHandler 支付宝插件回调结果=" + strRet );
							ServiceResult finalRet;
							// A what of 1 carries the result string in msg.obj, and -1 is answered
							// with the plugin-install message. Any other value sends nothing to
							// the script side.
							switch ( msg.what ) {
								case 1:
									if ( strRet != null ) {
										try {
											// The result string is split into JSON by
											// BaseHelper.string2JSON using ";" as separator. The
											// whole string is added as rawResult unless the parser
											// already produced that key. A null string sends
											// nothing.
											JSONObject retJson = BaseHelper.string2JSON( strRet, ";" );
											if ( retJson != null && !retJson.has( "rawResult" ) ) {
												retJson.put( "rawResult", strRet );
											}
											finalRet = ServiceResultConverter.toWrapSuccessResult( retJson );
											ctx.sendJavascript( finalRet.toSuccessCallbackString( callbackId ) );
										} catch ( Exception e ) {
											e.printStackTrace();
											// Parse failures still go out through
											// toSuccessCallbackString; the failure shows only as
											// success:false inside the payload.
											ctx.sendJavascript( ServiceResultConverter.toErrorResult( "alixPay", e ).toSuccessCallbackString( callbackId ) );
										}
									}

									break;
								case -1:
									// The missing plugin is answered as a success-status result
									// whose payload is the SdkResponse JSON with code -9 and the
									// install message, so the script must inspect the code.
									SdkResponse sdkResp = SdkResponse.create( -9, "支付宝插件需要安装" );
									finalRet = ServiceResultConverter.toSuccessResult( sdkResp.toJson() );
									ctx.sendJavascript( finalRet.toSuccessCallbackString( callbackId ) );
									break;
							}

							super.handleMessage( msg );
						} catch ( Exception e ) {
							// Failures while handling the message are only reported, and no
							// callback is sent for them.
							SdkLogger.report( CLASS_NAME, "alixPay", "INNER", "", e, 2, "core_4.1.8.6" );
						}
					}
				};
				// 启动支付
				PayLauncher.startPay( ctx.getContext(), payInfo, callbackHandler );
			}
		} );

		// 插件支付不用返回结果
		ServiceResult result = new ServiceResult( ServiceResult.Status.NO_RESULT );
		// Nothing is returned now; the callback is kept because the real answer arrives later
		// through sendJavascript in the handler.
		result.setKeepCallback( true );
		return result;
	}

	/**
	 * 正常退出SDK
	 */
	private ServiceResult exitSdk() {
		// After ActivityTracker exits, the method answers with the shared empty success result.
		ActivityTracker.getInstance().exit();

		return ServiceResultConverter.toWrapSuccessResult( null );
	}

	/**
	 * 获取支持的消息
	 */
	private ServiceResult getSupports() {
		// Order matters to readers of the list: simpleAlipay comes first only when the PayTask
		// class loads, followed always by alixPay, cmccPay and aesEncrypt. For example, without
		// that class the list is ["alixPay","cmccPay","aesEncrypt"].
		JSONArray jsonArray = new JSONArray();

		if ( hasSimpleAlipay() ) {
			jsonArray.put( METHOD_SIMPLE_ALIPAY );
		}

		jsonArray.put( METHOD_ALIX_PAY );

		jsonArray.put( METHOD_CMCC_PAY );

		jsonArray.put( METHOD_AES_ENCRYPT );

		return ServiceResultConverter.toWrapSuccessResult( jsonArray );
	}

	/**
	 * 是否存在支付宝智能SDK
	 */
	private boolean hasSimpleAlipay() {
		try {
			// Probes for the class at runtime; ClassNotFoundException means it is not bundled,
			// which is logged and reported as false.
			Class.forName( "com.alipay.sdk.app.PayTask" );
			return true;
		} catch ( ClassNotFoundException e ) {
			SdkLogger.debug( CLASS_NAME, METHOD_GET_SUPPORTS, "不存在智能SDK" );
			return false;
		}
	}

	/**
	 * 支付宝移动支付
	 */
	private ServiceResult simpleAlipay( JSONObject paramObj, final String callbackId )
	{
		// The class is checked again on every call, so calling without it returns an error result
		// instead of starting a payment.
		if ( hasSimpleAlipay() ) {
			final String payInfo = paramObj.optString( "payInfo", null );
			ctx.runOnUiThread( new Runnable() {

				@Override
				public void run() {
					// 支付插件回调
					Handler callbackHandler = new Handler() {

						@Override
						public void handleMessage( Message msg ) {
							try {
								String strRet = (String)msg.obj;
								SdkLogger.debug( CLASS_NAME, "simpleAlipay", "in callbackHandler 支付宝智能SDK回调结果=" + strRet );
								ServiceResult finalRet;
								// Only what == 1 is handled here, and there is no -1 branch as in
								// alixPay, so any other value sends nothing.
								switch ( msg.what ) {
									case 1:
										if ( strRet != null ) {
											try {
												JSONObject retJson = BaseHelper.string2JSON( strRet, ";" );
												if ( retJson != null && !retJson.has( "rawResult" ) ) {
													retJson.put( "rawResult", strRet );
												}
												finalRet = ServiceResultConverter.toWrapSuccessResult( retJson );
												ctx.sendJavascript( finalRet.toSuccessCallbackString( callbackId ) );
											} catch ( Exception e ) {
												e.printStackTrace();
												ctx.sendJavascript( ServiceResultConverter.toErrorResult( "simpleAlipay", e ).toSuccessCallbackString( callbackId ) );
											}
										}

										break;
								}
							} catch ( Exception e ) {
								SdkLogger.report( CLASS_NAME, "simpleAlipay", "INNER", "", e, 2, "core_4.1.8.6" );
							}
						}
					};
					// 启动支付
					ActivityTracker.getInstance().withActivity( new ActivityCallback< Activity >() {
						@Override
						public void callback( Integer status, Activity act ) {
							PayLauncher.startPay( act, payInfo, callbackHandler );
						}
					} );

				}
			} );

			// 插件支付不用返回结果
			ServiceResult result = new ServiceResult( ServiceResult.Status.NO_RESULT );
			result.setKeepCallback( true );
			return result;
		} else {
			return ServiceResultConverter.toErrorResult( "不存在支付宝智能SDK" );
		}
	}

	/**
	 * 执行Service中Action对应的操作
	 */
	@Override
	public ServiceResult execute( String action, JSONObject paramObj, String callbackId ) {
		// Actions are matched by exact string, and an unknown action returns null. callbackId is
		// forwarded only to the two plugin payment actions.
		if ( METHOD_GET_PAYMENT_INFO.equals( action ) ) {
			return getPaymentInfo();
		} else if ( METHOD_PAY_NOTIFY_CP.equals( action ) ) {
			return payNotifyCp( paramObj );
		} else if ( METHOD_EXIT_SDK.equals( action ) ) {
			return exitSdk();
		} else if ( METHOD_ALIX_PAY.equals( action ) ) {
			return alixPay( paramObj, callbackId );
		} else if ( METHOD_AES_ENCRYPT.equals( action ) ) {
			return aesEncrypt( paramObj );
		} else if ( METHOD_GET_SUPPORTS.equals( action ) ) {
			return getSupports();
		} else if ( METHOD_SIMPLE_ALIPAY.equals( action ) ) {
			return simpleAlipay( paramObj, callbackId );
		} else {
			return null;
		}
	}

	/**
	 * 获取支付信息
	 */
	public ServiceResult getPaymentInfo() {
		// When no session payment info exists, a fresh PaymentInfo is used, so every field comes
		// from its defaults instead of failing.
		PaymentInfo paymentInfo = SdkSession.paymentInfo;
		if ( paymentInfo == null ) {
			paymentInfo = new PaymentInfo();
		}

		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put( "roleId", paymentInfo.getRoleId() );
			jsonObject.put( "roleName", paymentInfo.getRoleName() );
			jsonObject.put( "grade", paymentInfo.getGrade() );
			jsonObject.put( "callbackInfo", paymentInfo.getCustomInfo() );
			// callbackUrl is always the empty string, and callbackInfo carries the custom info.
			jsonObject.put( "callbackUrl", "" );
			jsonObject.put( "allowContinuousPay", paymentInfo.isAllowContinuousPay() );
			jsonObject.put( "notifyUrl", paymentInfo.getNotifyUrl() );
			jsonObject.put( "transactionNumCP", paymentInfo.getTransactionNumCP() );

			// 总价
			// 对总价保留两位小数
			DecimalFormat curFormat = (DecimalFormat)NumberFormat.getInstance( Locale.CHINESE );
			curFormat.applyPattern( "#.00" );

			double amountDouble = Double.parseDouble( curFormat.format( paymentInfo.getAmount() ) );

			jsonObject.put( "amount", amountDouble );
		} catch ( JSONException e ) {

			// A JSON failure reports the payment info text; a parse failure of the formatted
			// amount is logged. Both return an error result naming getPaymentInfo.
			SdkLogger.report( CLASS_NAME, METHOD_GET_PAYMENT_INFO, "json", paymentInfo.toString(), null, 2, "core_4.1.8.6" );
			return ServiceResultConverter.toErrorResult( METHOD_GET_PAYMENT_INFO, e );
		} catch ( NumberFormatException e ) {
			SdkLogger.error( CLASS_NAME, METHOD_GET_PAYMENT_INFO, "转换double类型报错", e );
			return ServiceResultConverter.toErrorResult( METHOD_GET_PAYMENT_INFO, e );
		}

		return ServiceResultConverter.toWrapSuccessResult( jsonObject );
	}

	/**
	 * 指定方法是否同步调用
	 */
	@Override
	public boolean isSynch( String action ) {
		// These three actions run asynchronously, and every other action string, including unknown
		// ones, is reported synchronous.
		if ( METHOD_CMCC_PAY.equals( action ) || METHOD_CMCC_GAME_PAY.equals( action ) || METHOD_ALIX_PAY.equals( action ) ) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 通知CP付款情况
	 */
	public ServiceResult payNotifyCp( JSONObject paramObj ) {
		// Builds the order from script parameters using opt defaults: a missing orderId or
		// payWayName becomes "", a missing orderAmount becomes NaN cast to float, and a missing
		// payWay becomes 0. code defaults to 1. The answer is always an empty success.
		OrderInfo orderInfo = new OrderInfo();

		orderInfo.setOrderId( paramObj.optString( "orderId" ) );
		orderInfo.setOrderAmount( (float)paramObj.optDouble( "orderAmount" ) );
		orderInfo.setPayWay( paramObj.optInt( "payWay" ) );
		orderInfo.setPayWayName( paramObj.optString( "payWayName" ) );

		int code = paramObj.optInt( "code", 1 );

		PayLauncher.notifyPayResult( orderInfo, code );

		return ServiceResultConverter.toWrapSuccessResult( null );
	}
}
