/*
 * Forwards a script request to the SDK server. callSdkServer reads the url, the service name and
 * the data map, and lets processPassword encrypt the fields the service config marks. It then adds
 * the session sid and sends the data through ServerRequester. A successful response may refresh
 * the session through SessionManager, and code 133 triggers a bounded retry that restores the
 * original field values and encrypts them again. Every action is reported asynchronous.
 */
package cn.uc.gamesdk.core.bridge.service;

import cn.uc.gamesdk.core.account.SessionManager;
import cn.uc.gamesdk.core.bridge.api.Service;
import cn.uc.gamesdk.core.bridge.api.ServiceResult;
import cn.uc.gamesdk.core.bridge.service.ctrl.SdkServiceServiceConfigCtrl;
import cn.uc.gamesdk.lib.common.SdkSession;
import cn.uc.gamesdk.lib.log.SdkLogger;
import cn.uc.gamesdk.lib.net.ServerRequester;
import cn.uc.gamesdk.lib.net.SdkResponse;
import cn.uc.gamesdk.lib.util.text.StringUtil;
import cn.uc.gamesdk.lib.util.security.PasswordEncryptor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 调用SDK服务器Service
 * 
 */
public class SdkServerService extends Service {

	public static final String CLASS_NAME = "SdkServerService";

	// Actions
	public static final String METHOD_CALL_SDK_SERVER = "callSdkServer";

	/**
	 * 查看sdkServer_service_config.json是否对service中的参数做特殊处理。 如果service在配置中没找到，直接返回true
	 * 
	 */
	private boolean processPassword( String service, JSONObject paramDataObj, Map< String, String > originalPassword ) {
		// Returns false for an empty service, null data or a null map; the caller turns any false
		// into an error without sending a request.
		if ( StringUtil.isEmpty( service ) ) {
			SdkLogger.report( CLASS_NAME, "processPassword", "INNER", "传递过来的service为空！", null, 2, "core_4.1.8.6" );
			return false;
		}

		if ( paramDataObj == null ) {
			SdkLogger.report( CLASS_NAME, "processPassword", "INNER", "传递过来的paramDataObj为空!", null, 2, "core_4.1.8.6" );
			return false;
		}

		if ( originalPassword == null ) {
			SdkLogger.report( CLASS_NAME, "processPassword", "INNER", "传递过来的originalPassword为空!", null, 2, "core_4.1.8.6" );
			return false;
		}

		// 会对原JSONObject进行修改
		JSONArray sdkServerServiceConfig = SdkServiceServiceConfigCtrl.getSdkServiceConfig();

		try {
			// 遍历JSONArray，对service项进行逐个比较
			for ( int i = 0; i < sdkServerServiceConfig.length(); i++ ) {
				JSONObject serviceJsonObj = sdkServerServiceConfig.getJSONObject( i );

				String serviceName = serviceJsonObj.optString( "service" );
				if ( StringUtil.isNotEmpty( serviceName ) ) {// serviceName不为空
					if ( service.equals( serviceName ) ) {// 找到service名称
						// 1、获取fields数组
						JSONArray fieldsArray = serviceJsonObj.getJSONArray( "fields" );
						// 2、依次读取并加密
						for ( int j = 0; j < fieldsArray.length(); j++ ) {
							JSONObject fieldsJsonObj = fieldsArray.getJSONObject( j );
							String name = fieldsJsonObj.optString( "name" );
							// A missing securityFmt reads as 0, which the default branch rejects.
							// Only 1 and 2 are accepted, and the same number is passed on to
							// PasswordEncryptor.encrypt.
							int securityFmt = fieldsJsonObj.optInt( "securityFmt" );

							if ( StringUtil.isEmpty( name ) ) {
								SdkLogger.report( CLASS_NAME, "processPassword", "resource",
										"本地保存的sdkServer_service_config.json异常，本地存储的文件内容为" + sdkServerServiceConfig.toString(), null, 2, "core_4.1.8.6" );

								return false;
							}

							// 获得原字段值
							String value = paramDataObj.getString( name );
							originalPassword.put( name, value );

							switch ( securityFmt ) {
								case 1:
									value = PasswordEncryptor.encrypt( 1, value );
									break;
								case 2:
									value = PasswordEncryptor.encrypt( 2, value );
									break;
								default:
									SdkLogger.report( CLASS_NAME, "processPassword", "resource",
											"本地保存的sdkServer_service_config.json配置信息异常，本地存储的文件内容为" + sdkServerServiceConfig.toString(), null, 2, "core_4.1.8.6" );
									return false;
							}

							// 在原JSONObject中修改该值
							paramDataObj.put( name, value );
						}

						// 进行了对应的处理
						return true;
					}
				}
			}
		} catch ( JSONException e ) {
			// 从本地文件读取数据转换为JSONObject时发生了JSONException
			SdkLogger.report( CLASS_NAME, "processPassword", "resource", "sdkServer_service_config.json解析异常，本地存储的文件内容为"
					+ sdkServerServiceConfig.toString(), null, 2, "core_4.1.8.6" );
			// Malformed config and encryption failures both report and return false, stopping the
			// request.
			return false;
		} catch ( Exception e ) {
			SdkLogger.report( CLASS_NAME, "processPassword", "resource", "对密码进行RSA加密异常", null, 2, "core_4.1.8.6" );
			return false;
		}

		// 返回true，没必要加密
		return true;
	}

	/**
	 * 调用SDK服务器
	 * 
	 * {"data":MAP, "service":""}
	 */
	public ServiceResult callSdkServer( int times, JSONObject paramObj, final String callbackId ) {
		// times is the number of retries left, and execute passes 1. A first 133 response
		// therefore retries with 0, and a second 133 ends with "网络错误。", so at most two requests
		// are sent.
		try {

			// A null url when absent is passed to ServerRequester as is.
			String url = paramObj.optString( "url", null );

			String serviceName = paramObj.optString( "service" );

			// optJSONObject returns the object held inside paramObj, so the encryption, sid and
			// restore edits below also change paramObj's data. The retry relies on this.
			JSONObject dataObj = paramObj.optJSONObject( "data" );
			if ( dataObj == null ) {
				dataObj = new JSONObject();
				SdkLogger.warn( CLASS_NAME, "callSdkServer", "paramObj 没有data传递" );
			}

			Map< String, String > originalPassword = new HashMap< String, String >();

			boolean isHandleSuccess = processPassword( serviceName, dataObj, originalPassword );
			if ( !isHandleSuccess ) {
				// Any processPassword failure gives an error with an empty message, and no request
				// is made.
				return ServiceResultConverter.toErrorResult( "" );
			}

			// 把sessionid置于data中
			String sid = SdkSession.sid;
			// The session sid overwrites any sid the script put in data.
			dataObj.put( "sid", sid );

			SdkResponse sdkResponse = ServerRequester.request( url, serviceName, dataObj.toString(), "core_4.1.8.6" );

			if ( sdkResponse.isSuccess() ) {
				// 请求成功才更新session
				if ( sdkResponse.getData() instanceof JSONObject ) {
					JSONObject responseUcDataJsonObj = (JSONObject)sdkResponse.getData();

					String newSid = responseUcDataJsonObj.optString( "sid" );
					int timeout = responseUcDataJsonObj.optInt( "timeout" );

					if ( !StringUtil.isEmpty( newSid ) ) {
						// session保持的sid更新为新的sid和timeout
						SessionManager.updateSession( newSid, timeout );
					}
				}

				// Success is forwarded as the raw SdkResponse JSON, not wrapped in
				// data/success/msg.
				return ServiceResultConverter.toSuccessResult( sdkResponse.toJson() );
			} else {
				// 数据传输异常
				if ( sdkResponse.getCode() == 133 ) {// 验证不通过
					// 再看是否可以进行加密
					boolean canEnc = PasswordEncryptor.canEncrypt();
					if ( !canEnc ) {// 无法加密，则直接返回错误信息
						return ServiceResultConverter.toErrorResult( "网络没有响应，请稍后再试" );
					}

					boolean canNewEnc = true;// 能否重新加密

					// 若再次失败，说明本地存储的加密秘钥不对---后台错误，进行重新加密
					if ( times > 0 ) {
						// 重新对原密码进行加密，再访问
						Iterator< String > originalPasswordIterator = originalPassword.keySet().iterator();

						while ( originalPasswordIterator.hasNext() ) {
							String key = originalPasswordIterator.next();
							if ( originalPassword.containsKey( key ) ) {
								dataObj.remove( key ); // 删除密码属性
								dataObj.put( key, originalPassword.get( key ) );
							} else {
								// 这种情况是不可能的
								SdkLogger.report( CLASS_NAME, "callSdkServer", "INNER", "对" + serviceName
										+ "重新发送请求时出现异常，重新发送请求中，无" + key + "属性", null, 2, "core_4.1.8.6" );
								canNewEnc = false;
								break;
							}
						}

						if ( canNewEnc ) {
							// 通过重新加密原密码，可以再次发送请求
							times--;
							// Decrementing before recursing is what bounds the retries.
							return callSdkServer( times, paramObj, callbackId );
						} else {
							return ServiceResultConverter.toErrorResult( "网络错误。" );
						}
					} else {
						// 重新加密后也无法成功 ---后台出现错误时
						return ServiceResultConverter.toErrorResult( "网络错误。" );
					}
				} else if ( sdkResponse.getCode() == 134 ) { // 网络通讯验证
					// Code 134 asks the user to re-enter the password; any other failure code
					// returns the server's own message.
					return ServiceResultConverter.toErrorResult( "验证失败，请重新输入密码！" );
				} else {
					return ServiceResultConverter.toErrorResult( sdkResponse.getMessage() );
				}
			}

		} catch ( JSONException e ) {// 为请求添加sid异常
			SdkLogger.report( CLASS_NAME, "callSdkServer", "json", "为请求添加sid异常，将影响请求的进行。请求的service为" + paramObj.optString( "service" ), null, 2, "core_4.1.8.6" );

			return ServiceResultConverter.toErrorResult( METHOD_CALL_SDK_SERVER, e );
		}
	}

	/**
	 * 执行Service中Action对应的操作
	 */
	@Override
	public ServiceResult execute( String action, JSONObject paramObj, String callbackId ) {
		// Every request starts with one retry allowed.
		if ( action.equals( METHOD_CALL_SDK_SERVER ) ) {
			return callSdkServer( 1, paramObj, callbackId );
		}

		return null;
	}

	/**
	 * 指定方法是否同步调用
	 */
	@Override
	public boolean isSynch( String action ) {
		// All actions of this service are reported asynchronous.
		return false;
	}
}
