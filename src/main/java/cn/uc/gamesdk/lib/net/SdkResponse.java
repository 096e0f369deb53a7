/*
 * Wraps the SDK server's {code, msg, data} reply, built from the server's JSON or directly for
 * local errors, and turns it back into JSON for the page.
 */
package cn.uc.gamesdk.lib.net;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK服务器的回复：{code,msg,data}
 * 
 */
public class SdkResponse {

	private final int code;
	private final String message;
	private final Object data;

	public SdkResponse( int code, String message, Object data ) {
		this.code = code;
		this.message = message;
		this.data = data;
	}

	public static SdkResponse create( int code, String msg ) {
		return new SdkResponse( code, msg, null );
	}

	/**
	 * 由服务器回复的JSON生成
	 */
	public static SdkResponse parse( String reply ) throws JSONException {
		JSONObject json = new JSONObject( reply );
		// Missing fields do not throw: code becomes 0, which isSuccess counts as failure, and msg
		// becomes null.
		return new SdkResponse( json.optInt( "code" ), json.optString( "msg", null ), json.opt( "data" ) );
	}

	public boolean isSuccess() {
		// Only code 1 is success; the -1 that ServerRequester returns for network errors is a
		// failure.
		return code == 1;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public Object getData() {
		return data;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put( "code", code );
		json.put( "msg", message );
		// org.json removes a key when put gets null, so a null message or data leaves that key out
		// of the JSON.
		json.put( "data", data );
		return json;
	}
}
