/*
 * Builds the ServiceResult values the bridge services return. Wrapped results are JSON with data,
 * success and msg under Status.OK, and errors carry success false plus a message. toSuccessResult
 * passes a caller's JSON through unchanged, and every empty success shares one prebuilt object.
 */
package cn.uc.gamesdk.core.bridge.service;

import cn.uc.gamesdk.core.bridge.api.ServiceResult;
import cn.uc.gamesdk.lib.log.SdkLogger;
import cn.uc.gamesdk.lib.util.text.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceResultConverter {

    private static final String KEY_CODE = "code";

    private static final String KEY_DATA = "data";

    private static final String KEY_MSG = "msg";

    private static final String KEY_SUCCESS = "success";

    /**
     * The same instance is returned for every empty success, so no caller may modify it. Because
     * org.json's put with a null value removes the key, it ends up holding only success true and
     * code 1.
     */
    private static final JSONObject DEFAULT_RESULT_JSON = new JSONObject();

    public static final String CLASS_NAME = "ServiceResultConverter";

    static {
        try {
            DEFAULT_RESULT_JSON.put(KEY_DATA, null);
            DEFAULT_RESULT_JSON.put(KEY_SUCCESS, true);
            DEFAULT_RESULT_JSON.put(KEY_MSG, null);
            // code appears only in this shared default; results built in toServiceResult have no
            // code key.
            DEFAULT_RESULT_JSON.put(KEY_CODE, 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 返回Action未找到的结果
     */
    public static ServiceResult toActionNotFoundResult(String serviceName, String action) {

        // For example, ("PayService","foo") gives the message "Service=PayService,Action=foo not
        // found".
        return toErrorResult("Service=" + serviceName + ",Action=" + action + " not found");
    }

    /**
     * 把错误信息转换为服务错误
     */
    public static ServiceResult toErrorResult(String msg) {

        // The status is still OK; failure shows only as success false in the payload, and the null
        // data leaves out the data key.
        return toServiceResult(false, null, msg);
    }

    /**
     * 返回异常错误信息
     */
    public static ServiceResult toErrorResult(String method, Exception e) {

        // For example, method "alixPay" with message "x" gives "Method=alixPay,Error=x", and a
        // null message gives "Error=null".
        return toErrorResult("Method=" + method + ",Error=" + e.getMessage());
    }

    public static String toErrorResultStr(String method, Exception e) {

        // Same message as above, returned as the ServiceResult's string form.
        return toErrorResult("Method=" + method + ",Error=" + e.getMessage()).toString();
    }

    /**
     * 返回统一服务结果
     */
    private static ServiceResult toServiceResult(boolean success, Object data, String msg) {
        JSONObject result;

        // A success with null data and a blank msg gets the shared default.
        // toWrapSuccessResult(null) passes "", so it lands here.
        if (success && data == null && StringUtil.isBlank(msg)) {
            result = DEFAULT_RESULT_JSON;
        } else {
            result = new JSONObject();
            try {
                // A null data or msg drops that key from the object.
                result.put(KEY_DATA, data);
                result.put(KEY_SUCCESS, success);
                result.put(KEY_MSG, msg);
            } catch (JSONException e) {
                // A put failure is only reported, and the partly filled object is still returned.
                SdkLogger.report(CLASS_NAME, "toServiceResult", "json", "", e, 2, "core_4.1.8.6");
            }
        }
        return new ServiceResult(ServiceResult.Status.OK, result);
    }

    /**
     * 把结果转换为成功的服务结果
     */
    public static ServiceResult toSuccessResult(JSONObject jsonObject) {

        // The caller's JSON becomes the payload without data/success/msg wrapping.
        return new ServiceResult(ServiceResult.Status.OK, jsonObject);
    }

    /**
     * 把查询的结果转换为服务结果
     */
    public static ServiceResult toWrapSuccessResult(Object data) {

        // Passes an empty msg, so a non-null data yields {"data":...,"success":true,"msg":""}.
        return toServiceResult(true, data, "");
    }
}
