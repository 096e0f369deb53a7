/*
 * Tests the callSdkServer bridge action against local HTTP servers. A stub server checks a login:
 * the password is sent RSA-encrypted, the session sid goes out with the request and the reply's
 * sid replaces it. A hand-built server whose reply code the test switches checks how codes 133,
 * 134, other failures and an unreachable server reach the page.
 */
package cn.uc.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import cn.uc.gamesdk.core.activity.SdkActivity;
import cn.uc.gamesdk.lib.common.SdkSession;
import cn.uc.gamesdk.lib.net.ServerRequester;
import sdkserver.SdkServerStub;

public class SdkServerTest extends SdkTestCase {

    /**
     * A login request in the bridge's input shape; its password must never reach a server as the
     * plain value.
     */
    private static final String LOGIN = "{\"service\":\"account.login\",\"data\":{\"name\":\"u\",\"password\":\"secret\"}}";

    @Test
    public void callSdkServerSendsEncryptedPasswordAndKeepsNewSid() throws Exception {
        // Port 0 lets the system pick a free port, read back from the server's address.
        HttpServer server = SdkServerStub.start(0);
        try {
            // The params carry no url, so ServerRequester falls back to this static serverUrl.
            ServerRequester.serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            SdkSession.sid = "old-sid";
            SdkActivity activity = open(new Intent());
            // callSdkServer answers at once with an empty string; the server's reply arrives
            // through callback s1.
            assertEquals("", exec(activity, "SdkServerService", "callSdkServer", LOGIN, "s1"));
            JSONObject reply = awaitCallback(activity, "s1");

            assertEquals(1, reply.getInt("code"));
            // The sid from the reply must replace the old session sid.
            assertEquals(reply.getJSONObject("data").getString("sid"), SdkSession.sid);
            JSONObject request = new JSONObject(SdkServerStub.lastRequest);
            assertEquals("account.login", request.getString("service"));
            JSONObject data = request.getJSONObject("data");
            assertEquals("old-sid", data.getString("sid"));
            assertEquals("u", data.getString("name"));
            // 256 bytes of ciphertext means the password went out RSA-encrypted under a 2048-bit
            // key, not as the plain value.
            assertEquals(256, java.util.Base64.getDecoder().decode(data.getString("password")).length);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void callSdkServerFailures() throws Exception {
        List<String> passwords = new ArrayList<>();
        // A one-element array so the handler lambda can read a reply code the test changes between
        // calls.
        int[] code = new int[1];
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Keeps only the password field of each request body.
            passwords.add(body.replaceAll(".*\"password\":\"([^\"]*)\".*", "$1"));
            byte[] reply = ("{\"code\":" + code[0] + ",\"msg\":\"refused\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        SdkActivity activity = open(new Intent());
        String url = "{\"url\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/\",";
        // Puts the url field in front of the login fields, so these requests skip serverUrl.
        String call = url + LOGIN.substring(1);

        code[0] = 133;
        exec(activity, "SdkServerService", "callSdkServer", call, "a");
        assertEquals("网络错误。", awaitCallback(activity, "a").getString("msg"));
        // Code 133 leads to a second request: two passwords reached the server, they differ
        // because RSA padding is random, and neither is the plain value.
        assertEquals(2, passwords.size());
        assertNotEquals(passwords.get(0), passwords.get(1));
        assertTrue(!passwords.contains("secret"));

        code[0] = 134;
        exec(activity, "SdkServerService", "callSdkServer", call, "b");
        // Code 134 maps to a message asking for the password again.
        assertEquals("验证失败，请重新输入密码！", awaitCallback(activity, "b").getString("msg"));

        code[0] = 7;
        exec(activity, "SdkServerService", "callSdkServer", call, "c");
        // Any other failure code passes the server's own msg through.
        assertEquals("refused", awaitCallback(activity, "c").getString("msg"));

        server.stop(0);
        // With the server stopped the connection fails, and ServerRequester's -1 message reaches
        // the page with success false.
        exec(activity, "SdkServerService", "callSdkServer", call, "d");
        JSONObject unreachable = awaitCallback(activity, "d");
        assertEquals(false, unreachable.getBoolean("success"));
        assertEquals("网络没有响应，请稍后再试", unreachable.getString("msg"));
    }
}
