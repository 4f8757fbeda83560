/*
 * Opens WebViewActivity on the bundled page and calls its bridge handlers the way the page's
 * JavaScript does, through callHandler. Each call goes in through the view's JavaScript interface,
 * and its answer comes back as evaluated JavaScript, which callHandler polls for; a handler that
 * never answers gives null. Recorded events are read back from the MobclickAgent log tag. The
 * tests cover HTTP requests, sharing, statistics, the clipboard, screen orientation and back
 * handling.
 */
package com.draronex.ad10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.KeyEvent;

import com.github.lzyzsd.jsbridge.BridgeNoX5WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

/**
 * the web page and the handlers it reaches through the bridge's JavaScript interface.
 */
public class WebPageTest extends AppTest {

    /**
     * The text that both the share answer and its toast carry when WeChat is missing.
     */
    private static final String NO_WECHAT = "请检查安装微信后重试";
    private ActivityController<WebViewActivity> controller;
    private WebViewActivity page;
    private BridgeNoX5WebView web;
    /**
     * Counts calls so each callback id is new within the test.
     */
    private int ids;

    private void open() {
        Intent intent = new Intent(activity, WebViewActivity.class).putExtra("url", "file:///android_asset/www/index.html");
        controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        page = controller.get();
        web = page.findViewById(R.id.myWebView);
    }

    /**
     * What the page's WebViewJavascriptBridge.callHandler(name, data, callback) does: calls send
     * on the view's JavaScript interface; returns the answer the callback got within waitMs, or null.
     */
    private String callHandler(String name, String data, long waitMs) throws Exception {
        // Tests that need the page before their first call open it themselves; every other test
        // gets it here.
        if (page == null) {
            open();
        }
        String id = "cb_" + (++ids);
        // Reflection calls send as the page script would, with the callback id as the third
        // argument.
        Object bridge = shadowOf(web).getJavascriptInterface(BridgeNoX5WebView.INTERFACE);
        bridge.getClass().getMethod("send", String.class, String.class, String.class).invoke(bridge, name, data, id);
        // The answer arrives as WebViewJavascriptBridge._answer("cb_N", <JS string>), and only a
        // call for this id counts.
        String head = "WebViewJavascriptBridge._answer(" + JSONObject.quote(id) + ",";
        long end = System.currentTimeMillis() + waitMs;
        // Each pass runs the main looper's posted tasks and then looks at the last script
        // evaluated; the do-while makes one check even when waitMs is 0.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(web).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(head)) {
                // Stripping the head and the closing parenthesis leaves a JavaScript string
                // literal, and wrapping it in [ ] lets JSONArray unquote it.
                return new JSONArray("[" + js.substring(head.length(), js.length() - 1) + "]").getString(0);
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    private JSONObject request(String data) throws Exception {
        // WCB_CommonAPI answers JSON text with code, msg and data, where data holds the response
        // body as a string.
        return new JSONObject(callHandler("WCB_CommonAPI", data, 20000));
    }

    private static List<String> events() {
        return ShadowLog.getLogsForTag("MobclickAgent").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void thePageGetsTheAnswerOfAnHttpRequest() throws Exception {
        JSONObject a = request("{\"url\":\"" + SERVER + "/car/scanVin/WBA3A5C50CF256651\"}");
        assertEquals(0, a.getInt("code"));
        // The body is parsed a second time because the answer carries it as text.
        JSONObject body = new JSONObject(a.getString("data"));
        assertEquals("BMW", body.getJSONObject("data").getString("brand"));
    }

    @Test
    public void httpRequestsPostTheirParamsAndReportFailures() throws Exception {
        String email = "web" + System.nanoTime() + "@example.com";
        JSONObject a = request("{\"url\":\"" + SERVER + "/user/\",\"method\":\"post\",\"params\":{\"email\":\"" + email + "\",\"psw\":\"p1\",\"name\":\"W\"}}");
        assertEquals(0, a.getInt("code"));
        assertEquals(email, new JSONObject(a.getString("data")).getJSONObject("data").getString("email"));
        // A 404 answers code 1 with the status in msg, and a request without url also answers code
        // 1.
        a = request("{\"url\":\"" + SERVER + "/no/such/path\",\"params\":{\"q\":\"1\"}}");
        assertEquals(1, a.getInt("code"));
        assertTrue(a.getString("msg"), a.getString("msg").contains("404"));
        a = request("{\"method\":\"GET\"}");
        assertEquals(1, a.getInt("code"));
        assertTrue(a.getString("msg").contains("url"));
    }

    @Test
    public void sharingWithoutWeChatAnswersCode1() throws Exception {
        String share = "{\"path\":\"/pages/a?u=\",\"shareAppletType\":0,\"appletTitle\":\"T\",\"appletDesc\":\"D\"}";
        JSONObject a = new JSONObject(callHandler("shareApplet", share, 2000));
        assertEquals(1, a.getInt("code"));
        assertEquals(NO_WECHAT, a.getString("msg"));
        assertEquals(NO_WECHAT, ShadowToast.getTextOfLatestToast());
        // With WeChat installed the share goes to the share service, whose failure is recorded.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // With a WeChat package present there is no answer within 300 ms; instead, the share
        // service's failure shows up as a shareAppletFail event.
        shadowOf(page.getPackageManager()).installPackage(wechat);
        assertNull(callHandler("shareApplet", share, 300));
        assertTrue(events().stream().anyMatch(e -> e.startsWith("shareAppletFail ")));
    }

    @Test
    public void openingTheAppletIsRecorded() throws Exception {
        // openApplet gives no answer, so only its event shows that it ran.
        assertNull(callHandler("openApplet", "{}", 300));
        assertTrue(events().stream().anyMatch(e -> e.startsWith("openApplet ")));
    }

    @Test
    public void statisticsAndLogsAreTakenWithoutAnswer() throws Exception {
        // Only this call has a non-empty key, so it alone logs an event, named by the key and
        // carrying other; an empty or absent key and WriteLog log nothing.
        assertNull(callHandler("WCB_Statistical_Data", "{\"key\":\"pageEvent\",\"other\":\"x1\"}", 300));
        assertNull(callHandler("WCB_Statistical_Data", "{\"key\":\"\"}", 300));
        assertNull(callHandler("WCB_Statistical_Data", "{\"other\":\"x2\"}", 300));
        assertNull(callHandler("WCB_WriteLog", "{\"log\":\"text\"}", 300));
        List<String> events = events();
        assertEquals(events.toString(), 1, events.size());
        assertTrue(events.get(0).startsWith("pageEvent "));
        assertTrue(events.get(0).contains("other=x1"));
    }

    @Test
    public void copiesTextToTheClipboard() throws Exception {
        assertEquals(0, new JSONObject(callHandler("WCB_Copy_Clipboard", "{\"text\":\"VIN123\"}", 2000)).getInt("code"));
        ClipboardManager clip = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("VIN123", clip.getPrimaryClip().getItemAt(0).getText().toString());
        // Empty data still answers code 0 and leaves the clip as it was.
        assertEquals(0, new JSONObject(callHandler("WCB_Copy_Clipboard", "{}", 2000)).getInt("code"));
        assertEquals("VIN123", clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void turnsTheScreenOnlyAwayFromTheCurrentOrientation() throws Exception {
        open();
        // 0 asks for portrait and 1 for landscape, and a request for the orientation already shown
        // changes nothing, so this first call leaves UNSPECIFIED.
        callHandler("setScreenOrientation", "{\"screenOrientation\":0}", 100);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, page.getRequestedOrientation());
        callHandler("setScreenOrientation", "{\"screenOrientation\":1}", 100);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.getRequestedOrientation());
        Configuration land = new Configuration(page.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Once the configuration is landscape, 0 does turn the screen to portrait.
        controller.configurationChange(land);
        callHandler("setScreenOrientation", "{\"screenOrientation\":0}", 100);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.getRequestedOrientation());
    }

    @Test
    public void backGoesBackInThePageThenClosesLikePageFinish() throws Exception {
        open();
        // While the page can go back, the back key steps it back once and the activity stays open.
        shadowOf(web).setCanGoBack(true);
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(page.isFinishing());
        shadowOf(web).setCanGoBack(false);
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());
        // A fresh page is opened because the last one is finishing; pageFinish closes it without
        // an answer.
        open();
        assertNull(callHandler("pageFinish", "{}", 100));
        assertTrue(page.isFinishing());
    }
}
