/*
 * Pairs a status with a JSON message. toString gives the message for synchronous returns, and
 * toSuccessCallbackString gives the page script for asynchronous ones.
 */
package cn.uc.gamesdk.core.bridge.api;

import org.json.JSONObject;

/**
 * Service执行结果
 * 
 */
public class ServiceResult {

	public enum Status {
		OK, NO_RESULT
	}

	private final Status status;
	private final JSONObject message;
	private boolean keepCallback = false;

	public ServiceResult( Status status ) {
		this( status, new JSONObject() );
	}

	public ServiceResult( Status status, JSONObject message ) {
		this.status = status;
		this.message = message;
	}

	public Status getStatus() {
		return status;
	}

	public void setKeepCallback( boolean keepCallback ) {
		this.keepCallback = keepCallback;
	}

	/**
	 * 调用页面回调函数的脚本
	 */
	public String toSuccessCallbackString( String callbackId ) {
		// For callbackId c1 with an empty message this yields callbackSuccess("c1",{},false); and
		// quote also escapes the id.
		return "callbackSuccess(" + JSONObject.quote( callbackId ) + "," + message + "," + keepCallback + ");";
	}

	@Override
	public String toString() {
		return String.valueOf( message );
	}
}
