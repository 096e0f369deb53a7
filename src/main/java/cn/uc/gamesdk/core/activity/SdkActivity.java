/*
 * Hosts a JavaScript-enabled WebView that loads the page named by EXTRA_URL and exposes a
 * ServiceBridge to it, acting as that bridge's ServiceContext. It reports its creation and
 * destruction to ActivityTracker.
 */
package cn.uc.gamesdk.core.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

import cn.uc.gamesdk.core.bridge.ServiceBridge;
import cn.uc.gamesdk.core.bridge.api.ServiceContext;

/**
 * SDK界面：加载启动时给出的页面，页面通过ServiceBridge调用Service
 * 
 */
public class SdkActivity extends Activity implements ServiceContext {

	/** 要加载的页面地址 */
	public static final String EXTRA_URL = "url";

	private WebView webView;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		webView = new WebView( this );
		webView.getSettings().setJavaScriptEnabled( true );
		// Page scripts reach the bridge under the global name ServiceBridge.
		webView.addJavascriptInterface( new ServiceBridge( this ), "ServiceBridge" );
		setContentView( webView );

		String url = getIntent().getStringExtra( EXTRA_URL );
		if ( url != null ) {
			webView.loadUrl( url );
		}
		// Reported last, so a waiting callback gets an activity whose WebView is already in place.
		ActivityTracker.getInstance().onCreate( this );
	}

	@Override
	protected void onDestroy() {
		ActivityTracker.getInstance().onDestroy( this );
		super.onDestroy();
	}

	@Override
	public void sendJavascript( final String script ) {
		// Services call this from worker threads, so the WebView is touched only on the UI thread.
		runOnUiThread( new Runnable() {

			@Override
			public void run() {
				webView.loadUrl( "javascript:" + script );
			}
		} );
	}

	@Override
	public Context getContext() {
		return this;
	}
}
