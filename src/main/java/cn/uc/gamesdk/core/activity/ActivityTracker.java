/*
 * Keeps one shared record of live SdkActivity instances, which SdkActivity adds and removes
 * through its own onCreate and onDestroy, and hands an activity to callers. withActivity passes
 * the newest open one at once. Otherwise requestActivity starts SdkActivity, and the callback
 * fires from onCreate once that activity exists. All methods lock the single instance.
 */
package cn.uc.gamesdk.core.activity;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import cn.uc.gamesdk.lib.common.ActivityCallback;
import cn.uc.gamesdk.lib.common.SdkSession;

/**
 * 管理SDK的Activity
 * 
 */
public class ActivityTracker {

	private static final ActivityTracker INSTANCE = new ActivityTracker();

	private final List< Activity > activities = new ArrayList< Activity >();

	/** 等待Activity创建的回调 */
	private ActivityCallback< Activity > pending;

	public static ActivityTracker getInstance() {
		return INSTANCE;
	}

	synchronized void onCreate( Activity activity ) {
		activities.add( activity );
		// Pending is cleared before the call, so the callback runs only once and a new request
		// made inside it survives.
		ActivityCallback< Activity > callback = pending;
		pending = null;
		if ( callback != null ) {
			callback.callback( 0, activity );
		}
	}

	synchronized void onDestroy( Activity activity ) {
		activities.remove( activity );
	}

	/**
	 * 启动SdkActivity，创建后交给回调
	 */
	public synchronized void requestActivity( ActivityCallback< Activity > callback ) {
		// Only one waiting callback is kept, so a second request made before creation replaces the
		// first.
		pending = callback;
		Intent intent = new Intent( SdkSession.context, SdkActivity.class );
		// Required because SdkSession.context is a plain Context and may not be an Activity.
		intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		SdkSession.context.startActivity( intent );
	}

	/**
	 * 有打开的SdkActivity时立即交给回调，否则启动一个
	 */
	public synchronized void withActivity( ActivityCallback< Activity > callback ) {
		if ( activities.isEmpty() ) {
			requestActivity( callback );
		} else {
			callback.callback( 0, activities.get( activities.size() - 1 ) );
		}
	}

	public synchronized void closeActivity( boolean immediately ) {
		if ( !activities.isEmpty() ) {
			activities.get( activities.size() - 1 ).finish();
		}
	}

	/**
	 * 关闭所有SdkActivity
	 */
	public synchronized void exit() {
		for ( Activity activity : activities ) {
			activity.finish();
		}
	}

	/**
	 * 放弃仍在等待的Activity请求
	 */
	public synchronized void finishUpdate() {
		pending = null;
	}
}
