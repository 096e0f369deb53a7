/*
 * Loads the classpath JSON array on the first call and caches it, under a class lock.
 */
package cn.uc.gamesdk.core.bridge.service.ctrl;

import java.util.Scanner;

import org.json.JSONArray;

import cn.uc.gamesdk.lib.log.SdkLogger;

/**
 * 读取sdkServer_service_config.json：各service需要加密的字段
 * 
 */
public class SdkServiceServiceConfigCtrl {

	private static JSONArray config;

	public static synchronized JSONArray getSdkServiceConfig() {
		if ( config == null ) {
			try {
				// The \A delimiter makes next() return the whole stream as a single token.
				config = new JSONArray( new Scanner( SdkServiceServiceConfigCtrl.class.getResourceAsStream( "/sdkServer_service_config.json" ), "UTF-8" )
						.useDelimiter( "\\A" ).next() );
			} catch ( Exception e ) {
				SdkLogger.error( "SdkServiceServiceConfigCtrl", "getSdkServiceConfig", "读取配置失败", e );
				// A failure is not cached, so the next call tries to load the file again.
				return new JSONArray();
			}
		}
		return config;
	}
}
