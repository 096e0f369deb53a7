/*
 * Parses Alipay's key=value result text into a JSONObject.
 */
package cn.uc.gamesdk.core.pay.alipay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付宝结果解析
 * 
 */
public class BaseHelper {

	/**
	 * 把以separator分隔的k=v串转为JSONObject，值可含=
	 */
	public static JSONObject string2JSON( String src, String separator ) throws JSONException {
		JSONObject json = new JSONObject();
		// separator is a regular expression. For example, "a=1&b=x=y" with "&" gives a=1 and
		// b=x=y, and pairs with no key are skipped.
		for ( String pair : src.split( separator ) ) {
			int index = pair.indexOf( '=' );
			if ( index > 0 ) {
				json.put( pair.substring( 0, index ), pair.substring( index + 1 ) );
			}
		}
		return json;
	}
}
