/*
 * Checks the two Alipay bridge actions: both return at once with no result and later deliver the
 * payment outcome to the page's callback, parsed from a cancelled-payment result string. It also
 * checks that BaseHelper.string2JSON splits each pair only at its first '='.
 */
package cn.uc.gamesdk;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;

import cn.uc.gamesdk.core.activity.SdkActivity;
import cn.uc.gamesdk.core.pay.alipay.BaseHelper;

public class AlipayTest extends SdkTestCase {

    /**
     * The callback's rawResult must equal this string, and resultStatus and memo keep their
     * braces.
     */
    private static final String CANCELLED = "resultStatus={6001};memo={用户取消};result={}";

    @Test
    public void alixPayAnswersThroughTheCallback() throws Exception {
        SdkActivity activity = open(new Intent());
        // alixPay answers with an empty string; the result arrives only through callback id p1.
        assertEquals("", exec(activity, "PayService", "alixPay", "{\"payInfo\":\"a=1\"}", "p1"));
        JSONObject data = awaitCallback(activity, "p1").getJSONObject("data");
        assertEquals("{6001}", data.getString("resultStatus"));
        assertEquals("{用户取消}", data.getString("memo"));
        assertEquals(CANCELLED, data.getString("rawResult"));

        // Pairs split on ';' and each at its first '=', so sign=x=y keeps x=y as the value.
        JSONObject split = BaseHelper.string2JSON("a=1;sign=x=y", ";");
        assertEquals("1", split.getString("a"));
        assertEquals("x=y", split.getString("sign"));
    }

    @Test
    public void simpleAlipayPaysThroughTheOpenSdkActivity() throws Exception {
        SdkActivity activity = open(new Intent());
        JSONObject immediate = new JSONObject(exec(activity, "PayService", "simpleAlipay", "{\"payInfo\":\"a=1\"}", "p2"));
        // simpleAlipay's immediate reply is an empty JSON object; its result also comes through
        // the callback.
        assertEquals(0, immediate.length());
        assertEquals(CANCELLED, awaitCallback(activity, "p2").getJSONObject("data").getString("rawResult"));
    }
}
