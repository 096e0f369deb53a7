/*
 * Base for the SDK tests: runs under Robolectric, points SdkSession.context at the test
 * application, opens SdkActivity instances through a full lifecycle setup and destroys them after
 * each test. Helpers find the activity's WebView, call the ServiceBridge registered on it as a
 * page would, and wait for an asynchronous answer by pumping the main looper until the expected
 * callbackSuccess script has been loaded.
 */
package cn.uc.gamesdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cn.uc.gamesdk.core.activity.SdkActivity;
import cn.uc.gamesdk.core.bridge.ServiceBridge;
import cn.uc.gamesdk.lib.common.SdkSession;

/** Runs SdkActivity as Android would and calls its bridge as a page would. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

    /**
     * Every activity opened during a test, so the After step can destroy them all.
     */
    private final List<ActivityController<SdkActivity>> opened = new ArrayList<>();

    @Before
    public void setUpSession() {
        // Set before each test because the code under test reads this static context, for example
        // to start the installer.
        SdkSession.context = RuntimeEnvironment.getApplication();
    }

    @After
    public void destroyActivities() {
        for (ActivityController<SdkActivity> controller : opened) {
            controller.destroy();
        }
    }

    protected SdkActivity open(Intent intent) {
        // setup drives create, start, resume and visible, so the WebView and its bridge exist when
        // open returns.
        ActivityController<SdkActivity> controller = Robolectric.buildActivity(SdkActivity.class, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    protected static WebView webView(SdkActivity activity) {
        // Assumes the WebView is the first child of the activity's content view.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    protected static String exec(SdkActivity activity, String service, String action, String params, String callbackId) {
        // Fetches the same object the page sees under the name ServiceBridge.
        ServiceBridge bridge = (ServiceBridge) shadowOf(webView(activity)).getJavascriptInterface("ServiceBridge");
        return bridge.exec(service, action, params, callbackId);
    }

    protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of idling the main looper and sleeping 10 ms, about 10 seconds, giving
        // background threads time to post their results.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test when the condition never became true within the rounds.
        assertTrue(done.getAsBoolean());
    }

    /** The JSON that reached the page's callbackSuccess for this id. */
    protected static JSONObject awaitCallback(SdkActivity activity, String callbackId) throws Exception {
        String prefix = "javascript:callbackSuccess(\"" + callbackId + "\",";
        idleUntil(() -> String.valueOf(shadowOf(webView(activity)).getLastLoadedUrl()).startsWith(prefix));
        String script = shadowOf(webView(activity)).getLastLoadedUrl();
        // The JSON lies between the prefix and the last comma, so in callbackSuccess("s1",{...},x)
        // the trailing argument is dropped; the prefix ends with the quote and comma, so id s1
        // never matches s10.
        return new JSONObject(script.substring(prefix.length(), script.lastIndexOf(',')));
    }
}
