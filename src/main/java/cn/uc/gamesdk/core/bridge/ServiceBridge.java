/*
 * Dispatches page calls to services by name. exec parses the parameter JSON, then either returns a
 * synchronous action's result as JSON text or runs the action on a new thread. An asynchronous
 * result reaches the page later through a callbackSuccess script sent with
 * ServiceContext.sendJavascript. Unknown services or actions become an action-not-found result.
 */
package cn.uc.gamesdk.core.bridge;

import android.webkit.JavascriptInterface;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import cn.uc.gamesdk.core.bridge.api.Service;
import cn.uc.gamesdk.core.bridge.api.ServiceContext;
import cn.uc.gamesdk.core.bridge.api.ServiceResult;
import cn.uc.gamesdk.core.bridge.service.PayService;
import cn.uc.gamesdk.core.bridge.service.PhoneService;
import cn.uc.gamesdk.core.bridge.service.SdkServerService;
import cn.uc.gamesdk.core.bridge.service.ServiceResultConverter;

/**
 * 页面调用Service的入口，以ServiceBridge注入WebView
 * 
 */
public class ServiceBridge {

	private final Map< String, Service > services = new HashMap< String, Service >();
	private final ServiceContext ctx;

	public ServiceBridge( ServiceContext ctx ) {
		this.ctx = ctx;
		services.put( "PayService", new PayService() );
		services.put( PhoneService.CLASS_NAME, new PhoneService() );
		services.put( SdkServerService.CLASS_NAME, new SdkServerService() );
		// Every service shares the activity's context so it can run UI work and send scripts to
		// the page.
		for ( Service service : services.values() ) {
			service.ctx = ctx;
		}
	}

	private ServiceResult run( String service, String action, JSONObject params, String callbackId ) {
		ServiceResult result = services.get( service ).execute( action, params, callbackId );
		// Service.execute returns null for an action it does not know.
		return result == null ? ServiceResultConverter.toActionNotFoundResult( service, action ) : result;
	}

	/**
	 * 同步Action直接返回结果JSON；异步Action在工作线程执行，结果通过页面回调返回
	 */
	@JavascriptInterface
	public String exec( final String service, final String action, String paramsJson, final String callbackId ) {
		if ( !services.containsKey( service ) ) {
			return ServiceResultConverter.toActionNotFoundResult( service, action ).toString();
		}

		final JSONObject params;
		try {
			// A missing parameter string is parsed as an empty object.
			params = new JSONObject( paramsJson == null ? "{}" : paramsJson );
		} catch ( JSONException e ) {
			return ServiceResultConverter.toErrorResultStr( action, e );
		}

		if ( services.get( service ).isSynch( action ) ) {
			return run( service, action, params, callbackId ).toString();
		}

		// The page gets an empty string at once, and the result arrives later keyed by callbackId.
		new Thread() {

			@Override
			public void run() {
				ServiceResult result = ServiceBridge.this.run( service, action, params, callbackId );
				if ( result.getStatus() != ServiceResult.Status.NO_RESULT ) {
					ctx.sendJavascript( result.toSuccessCallbackString( callbackId ) );
				}
			}
		}.start();
		return "";
	}
}
