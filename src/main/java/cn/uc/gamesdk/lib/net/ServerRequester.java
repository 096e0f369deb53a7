/*
 * Posts a {service, data, ver} JSON body to the SDK server and turns the reply into an
 * SdkResponse, using the static serverUrl when the caller gives no URL. Every failure, from bad
 * dataJson to an unreachable host or an unparsable reply, is logged and becomes code -1 instead of
 * an exception.
 */
package cn.uc.gamesdk.lib.net;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

import cn.uc.gamesdk.lib.log.SdkLogger;
import cn.uc.gamesdk.lib.util.text.StringUtil;

/**
 * 请求SDK服务器
 * 
 */
public class ServerRequester {

	/** 游戏设置的SDK服务器地址，页面没有给出地址时使用 */
	public static String serverUrl;

	/**
	 * 以JSON POST {service, data, ver}，解析回复；网络异常时返回错误码-1
	 */
	public static SdkResponse request( String url, String service, String dataJson, String ver ) {
		HttpURLConnection conn = null;
		try {
			JSONObject body = new JSONObject();
			body.put( "service", service );
			// dataJson must be a JSON object string; otherwise the JSONException lands in the
			// catch and -1 is returned before any connection is opened.
			body.put( "data", new JSONObject( dataJson ) );
			body.put( "ver", ver );

			// A null or empty url picks serverUrl, so serverUrl must be set before such a call.
			conn = (HttpURLConnection)new URL( StringUtil.isEmpty( url ) ? serverUrl : url ).openConnection();
			conn.setConnectTimeout( 15000 );
			conn.setReadTimeout( 15000 );
			conn.setDoOutput( true );
			conn.setRequestProperty( "Content-Type", "application/json;charset=UTF-8" );
			OutputStream out = conn.getOutputStream();
			out.write( body.toString().getBytes( "UTF-8" ) );
			out.close();

			// The \A delimiter makes next return the whole body as one token.
			return SdkResponse.parse( new Scanner( conn.getInputStream(), "UTF-8" ).useDelimiter( "\\A" ).next() );
		} catch ( Exception e ) {
			SdkLogger.error( "ServerRequester", "request", "请求SDK服务器失败", e );
			return SdkResponse.create( -1, "网络没有响应，请稍后再试" );
		} finally {
			if ( conn != null ) {
				// Runs on success and on failure, so the connection is released in both cases.
				conn.disconnect();
			}
		}
	}
}
