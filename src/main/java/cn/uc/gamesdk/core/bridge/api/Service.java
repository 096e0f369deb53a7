/*
 * ServiceBridge sets ctx after construction, asks isSynch for each action, then calls execute,
 * turning a null result into action-not-found.
 */
package cn.uc.gamesdk.core.bridge.api;

import org.json.JSONObject;

/**
 * 页面可调用的Service
 * 
 */
public abstract class Service {

	public ServiceContext ctx;

	/**
	 * 执行Action，未知的Action返回null
	 */
	public abstract ServiceResult execute( String action, JSONObject paramObj, String callbackId );

	/**
	 * 指定Action是否同步调用
	 */
	public abstract boolean isSynch( String action );
}
