/*
 * Drives SdkActivity's JavaScript bridge as a page would, covering the start URL, unknown services
 * and actions, the game's payment info, the pay notice to the game, exiting, AES encryption, the
 * list of supported actions and SMS sending. Each call uses callback id "1" and reads the bridge's
 * immediate JSON reply. Shared state such as SdkSession.paymentInfo and PayLauncher.payListener is
 * static, so the tests set it directly before calling.
 */
package cn.uc.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import cn.uc.gamesdk.core.activity.SdkActivity;
import cn.uc.gamesdk.core.pay.PayLauncher;
import cn.uc.gamesdk.lib.common.SdkSession;
import cn.uc.gamesdk.lib.info.OrderInfo;
import cn.uc.gamesdk.lib.info.PaymentInfo;

public class BridgeTest extends SdkTestCase {

    /**
     * Parses the synchronous reply; every action used with this helper answers at once instead of
     * through a callback.
     */
    private JSONObject call(SdkActivity activity, String service, String action, String params) throws Exception {
        return new JSONObject(exec(activity, service, action, params, "1"));
    }

    @Test
    public void startsWithPageAndAnswersUnknownCalls() throws Exception {
        // The EXTRA_URL extra decides the first page the WebView loads.
        SdkActivity activity = open(new Intent().putExtra(SdkActivity.EXTRA_URL, "file:///pay.html"));
        assertEquals("file:///pay.html", shadowOf(webView(activity)).getLastLoadedUrl());

        // An unknown service and an unknown action both fail with a msg naming what was not found.
        assertTrue(call(activity, "NoService", "x", "{}").getString("msg").contains("not found"));
        JSONObject unknownAction = call(activity, "PhoneService", "noAction", "{}");
        assertFalse(unknownAction.getBoolean("success"));
        assertEquals("Service=PhoneService,Action=noAction not found", unknownAction.getString("msg"));
    }

    @Test
    public void getPaymentInfoGivesTheGamesOrder() throws Exception {
        SdkActivity activity = open(new Intent());
        // With no payment info set the action still answers, and the amount comes back as 0.
        SdkSession.paymentInfo = null;
        assertEquals(0.0, call(activity, "PayService", "getPaymentInfo", "{}").getJSONObject("data").getDouble("amount"), 0);

        PaymentInfo info = new PaymentInfo();
        info.setRoleId("r1");
        info.setAllowContinuousPay(true);
        // 12.345f is sent in and must come back as exactly 12.35, so the amount is rounded to two
        // decimals on its way to the page.
        info.setAmount(12.345f);
        SdkSession.paymentInfo = info;
        JSONObject data = call(activity, "PayService", "getPaymentInfo", "{}").getJSONObject("data");
        assertEquals("r1", data.getString("roleId"));
        assertTrue(data.getBoolean("allowContinuousPay"));
        assertEquals(12.35, data.getDouble("amount"), 0);
    }

    @Test
    public void payNotifyCpHandsTheOrderToTheGame() throws Exception {
        List<Object> got = new ArrayList<>();
        // The listener gets a result code and the OrderInfo built from the page's JSON; code 1 is
        // expected here.
        PayLauncher.payListener = (code, order) -> {
            got.add(code);
            got.add(order);
        };
        call(open(new Intent()), "PayService", "payNotifyCp",
                "{\"orderId\":\"o9\",\"orderAmount\":6.5,\"payWay\":3,\"payWayName\":\"card\"}");
        assertEquals(1, got.get(0));
        OrderInfo order = (OrderInfo) got.get(1);
        assertEquals("o9", order.getOrderId());
        // 6.5 is exact as a float, so the comparison holds with a zero delta.
        assertEquals(6.5f, order.getOrderAmount(), 0);
        assertEquals(3, order.getPayWay());
        assertEquals("card", order.getPayWayName());
    }

    @Test
    public void exitSdkFinishesEverySdkActivity() throws Exception {
        SdkActivity first = open(new Intent());
        // Two activities are open, and exitSdk called from the second must finish both.
        SdkActivity second = open(new Intent());
        assertTrue(call(second, "PayService", "exitSdk", "{}").getBoolean("success"));
        assertTrue(first.isFinishing());
        assertTrue(second.isFinishing());
    }

    @Test
    public void aesEncryptUsesTheKeyAsIv() throws Exception {
        SdkActivity activity = open(new Intent());
        String key = "0123456789abcdef";
        String ciphertext = call(activity, "PayService", "aesEncrypt", "{\"key\":\"" + key + "\",\"plaintext\":\"支付\"}")
                .getJSONObject("data").getString("ciphertext");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Decrypts with AES/CBC using the 16-byte key as both key and IV; the bridge's output is
        // standard Base64.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"), new IvParameterSpec(key.getBytes()));
        assertEquals("支付", new String(cipher.doFinal(java.util.Base64.getDecoder().decode(ciphertext)), "UTF-8"));

        // A 5-character key is rejected through the reply's msg, not by an exception.
        assertEquals("key格式不对", call(activity, "PayService", "aesEncrypt", "{\"key\":\"short\"}").getString("msg"));
    }

    @Test
    public void getSupportsListsSimpleAlipayWhenPayTaskIsPresent() throws Exception {
        String list = call(open(new Intent()), "PayService", "getSupports", "{}").getJSONArray("data").toString();
        // Compared as JSON text, so the order of the actions matters as well as their names.
        assertEquals("[\"simpleAlipay\",\"alixPay\",\"cmccPay\",\"aesEncrypt\"]", list);
    }

    @Test
    public void smsSendMessageNeedsSimAndPermission() throws Exception {
        SdkActivity activity = open(new Intent());
        String sms = "{\"dstAddr\":\"10086\",\"text\":\"hi\"}";
        Application app = RuntimeEnvironment.getApplication();

        // Without SEND_SMS granted the permission check fails before anything is sent.
        assertEquals("应用程序没有发送短信的权限", call(activity, "PhoneService", "smsSendMessage", sms).getString("msg"));

        shadowOf(app).grantPermissions("android.permission.SEND_SMS");
        // Once granted, the text goes through the default SmsManager, whose shadow records the
        // last destination and body.
        assertTrue(call(activity, "PhoneService", "smsSendMessage", sms).getBoolean("success"));
        assertEquals("10086", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("hi", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());

        // Removing the SIM afterwards shows the SIM check still applies with the permission
        // granted.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals("SIM卡不可用", call(activity, "PhoneService", "smsSendMessage", sms).getString("msg"));
    }
}
