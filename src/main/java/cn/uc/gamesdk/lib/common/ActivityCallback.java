/*
 * Generic callback where what carries a code or progress and result carries the payload.
 */
package cn.uc.gamesdk.lib.common;

/**
 * 通用回调接口
 * 
 */
public interface ActivityCallback< T > {

	void callback( Integer what, T result );
}
