/*
 * Implemented by SdkActivity, so services can reach the UI thread, the page and an Android
 * Context.
 */
package cn.uc.gamesdk.core.bridge.api;

import android.content.Context;

/**
 * Service运行的界面上下文
 * 
 */
public interface ServiceContext {

	void runOnUiThread( Runnable action );

	/**
	 * 在页面中执行脚本
	 */
	void sendJavascript( String script );

	Context getContext();
}
