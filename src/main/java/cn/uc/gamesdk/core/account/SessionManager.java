/*
 * Stores a new session id into the shared SdkSession.sid and keeps the session timeout here.
 */
package cn.uc.gamesdk.core.account;

import cn.uc.gamesdk.lib.common.SdkSession;

/**
 * 会话管理
 * 
 */
public class SessionManager {

	/** 会话有效期（秒） */
	public static int timeout;

	public static void updateSession( String sid, int timeout ) {
		SdkSession.sid = sid;
		SessionManager.timeout = timeout;
	}
}
