/*
 * Hosts a page in a JS-bridge WebView and gives it native actions through named handlers: opening
 * or sharing a mini program, closing the page, proxying HTTP requests, logging analytics events,
 * copying to the clipboard and switching orientation. The page address comes from the Intent, and
 * a progress bar follows loading. HTTP requests finish asynchronously, so each request's bridge
 * callback is stored in callBackFunctionMap under a sequence number until httpResult answers it
 * with JSON through setResult. Back steps through web history first, and onDestroy drops pending
 * callbacks and takes down the WebView.
 */
package com.draronex.ad10;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeNoX5WebView;
import com.github.lzyzsd.jsbridge.BridgeNoX5WebViewClient;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.github.lzyzsd.jsbridge.DefaultHandler;
import com.google.gson.Gson;
import com.jaeger.library.StatusBarUtil;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.socialize.Config;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMMin;
import com.draronex.ad10.wxapi.WXPayEntryActivity;
import com.draronex.common.ACache;
import com.draronex.common.OkGoHelper;
import com.draronex.model.BaseModel;
import com.draronex.model.User;
import com.draronex.utils.LogUtil;
import com.draronex.utils.StringUtils;
import com.draronex.utils.UMManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class WebViewActivity extends BaseActivity {
    private String TAG = WebViewActivity.class.getSimpleName();
    private BridgeNoX5WebView bridgeWebView;
    private BridgeNoX5WebViewClient bridgeWebViewClient;

    private ProgressBar progressBar;
    /**
     * Pending bridge callbacks keyed by request sequence number. Each entry is removed when its
     * response arrives, and the whole map is cleared and set to null in onDestroy.
     */
    private Map<Integer, CallBackFunction> callBackFunctionMap;
    /**
     * Mini-program page path used by openApplet and replaced by each shareApplet call. Sharing
     * appends the user id, which is why the default ends with an empty initiator value.
     */
    private String path = "/pages/goods/detail/index?goodsId=1&fromApp=ad10&initiator=";
    private int shareAppletType = 0;
    private String appletTitle = "示例商城";
    private String appletDesc = "示例商城描述信息";
    private String userName = "";
    private String hdImage;
    /**
     * Next request sequence number, one per proxied HTTP call.
     */
    private int sequence = 0;
    private boolean isPush = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_tencent_x5_webview_layout);
        StatusBarUtil.setTranslucent(this);
        progressBar = findViewById(R.id.progressBar);
        bridgeWebView = findViewById(R.id.myWebView);
        bridgeWebViewClient = new BridgeNoX5WebViewClient(bridgeWebView);

        // Receives messages the page sends without naming a registered handler.
        bridgeWebView.setDefaultHandler(new DefaultHandler());

        //通过Intent传参，拿到url地址及isPush值
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        isPush = intent.getBooleanExtra("isPush",false);
        bridgeWebView.loadUrl(url);

        // Created before initWebFunc registers the handler that writes to it.
        callBackFunctionMap = new HashMap<Integer, CallBackFunction>();

        bridgeWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                super.onProgressChanged(view, newProgress);
                // At 100 the bar hides; any lower value shows it again, so a new navigation brings
                // it back.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }

            }

        });

        initWebFunc();

    }

    /**
     * Each handler gets the page's raw data string and a callback. Only WCB_CommonAPI,
     * WCB_Copy_Clipboard and shareApplet (the last only when the sharing app is missing) answer
     * through the callback; other errors are only printed.
     */
    private void initWebFunc() {
        bridgeWebView.registerHandler("openApplet", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                LogUtil.e(TAG, "openApplet = " + data);
                try {
                    /**
                     * 打开小程序
                     */
                    openApplet();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });

        bridgeWebView.registerHandler("shareApplet", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                LogUtil.e(TAG, "shareApplet = " + data);
                try {
                    JSONObject object = new JSONObject(data);
                    // path, shareAppletType, appletTitle and appletDesc are required. A missing
                    // key throws JSONException and nothing is shared, but fields assigned before
                    // the failure keep their new values.
                    path = object.getString("path");
                    shareAppletType = object.getInt("shareAppletType");
                    appletTitle = object.getString("appletTitle");
                    appletDesc = object.getString("appletDesc");
                    // userName and hdImage keep their previous values when the data lacks them.
                    if (object.has("userName")) {
                        userName = object.getString("userName");
                    }
                    if (object.has("hdImage")) {
                        hdImage = object.getString("hdImage");
                    }
                    /**
                     * 分享小程序
                     */
                    shareAppletToWEIXIN(path, shareAppletType, appletTitle, appletDesc, userName,hdImage, function);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });

        bridgeWebView.registerHandler("pageFinish", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                LogUtil.e(TAG, "pageFinish = " + data);
                pageFinish();
            }

        });

        bridgeWebView.registerHandler("WCB_CommonAPI", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                LogUtil.e(TAG, "WCB_CommonAPI = " + data);
                OnlineHttpRequest(data, function);
            }

        });

        //WCB_Statistical_Data
        bridgeWebView.registerHandler("WCB_Statistical_Data", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                LogUtil.e(TAG, "WCB_Statistical_Data = " + data);
                try {
                    JSONObject object = new JSONObject(data);
                    // An event is recorded only when key is present and passes StringUtils.isNull;
                    // other defaults to an empty string.
                    if (object.has("key")){
                        String key = object.getString("key");
                        String other = "";
                        if (!StringUtils.isNull(key)){
                            if (object.has("other")){
                                other = object.getString("other");
                            }
                            UMManager.getInstance().markOnEvent(key, other);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });

        //WCB_WriteLog
        bridgeWebView.registerHandler("WCB_WriteLog", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                LogUtil.e(TAG, "WCB_WriteLog = " + data);
            }

        });

        //WCB_Copy_Clipboard
        bridgeWebView.registerHandler("WCB_Copy_Clipboard", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                LogUtil.e(TAG, "WCB_WriteLog = " + data);
                try {
                    BaseModel<String> mBase = new BaseModel<String>();
                    mBase.msg = "";
                    mBase.data = "";
                    // Both branches reply with code 0 and empty msg and data, whether or not a
                    // text field was given.
                    mBase.code = 0;
                    JSONObject object = new JSONObject(data);
                    if (object.has("text")) {
                        String text = object.getString("text");
                        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("text", text));
                        setResult(mBase, function);
                    } else {
                        mBase.code = 0;
                        setResult(mBase, function);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });

        //setScreenOrientation
        bridgeWebView.registerHandler("setScreenOrientation", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                try {
                    LogUtil.e(TAG, "setScreenOrientation = " + data);
                    JSONObject object = new JSONObject(data);
                    if (object.has("screenOrientation")) {
                        int screenOrientation = object.getInt("screenOrientation");
                        // 0 requests portrait and 1 requests landscape, only when the current
                        // orientation differs; other values are ignored.
                        if (screenOrientation == 0) {//竖屏
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            }
                        } else if (screenOrientation == 1) {//横屏
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
    }

    // data: {"url", "method" (GET, POST, PUT, DELETE), "params"}; replies code 0 with the body or code 1 with the error
    private void OnlineHttpRequest(String data, CallBackFunction function) {
        // The value is read before the increment, so the first request gets 0 and the next gets 1;
        // the callbacks use it to find their bridge callback.
        final int seq = sequence++;
        callBackFunctionMap.put(seq, function);
        StringCallback callback = new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                httpResult(seq, 0, response.body());
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                httpResult(seq, 1, String.valueOf(response.getException()));
            }
        };
        try {
            JSONObject object = new JSONObject(data);
            String url = object.getString("url");
            // The method defaults to GET and is uppercased, so "post" acts as POST; any value
            // besides POST, PUT and DELETE is sent as GET.
            String method = object.optString("method", "GET").toUpperCase();
            JSONObject params = object.optJSONObject("params");
            OkGoHelper helper = new OkGoHelper();
            if (method.equals("POST") || method.equals("PUT")) {
                // POST and PUT send params as a JSON body, or "{}" when params are absent.
                String json = params == null ? "{}" : params.toString();
                if (method.equals("POST")) helper.post(url, json, callback);
                else helper.put(url, json, callback);
                return;
            }
            // For GET and DELETE, each key in params becomes a query parameter with its string
            // value. Example: url "/a" with params {"id":5} becomes "/a?id=5".
            if (params != null) {
                Uri.Builder builder = Uri.parse(url).buildUpon();
                for (Iterator<String> it = params.keys(); it.hasNext(); ) {
                    String key = it.next();
                    builder.appendQueryParameter(key, params.optString(key));
                }
                url = builder.build().toString();
            }
            if (method.equals("DELETE")) helper.delete(url, callback);
            else helper.get(url, callback);
        } catch (Exception e) {
            // A malformed request, such as one with no url or data that is not JSON, answers the
            // stored callback with code 1 and the exception text so it does not stay pending.
            httpResult(seq, 1, e.toString());
        }
    }

    /**
     * Code 0 puts the text in data, and any other code puts it in msg. remove both fetches and
     * forgets the callback; once onDestroy has set the map to null, late responses are dropped.
     */
    private void httpResult(int seq, int code, String text) {
        BaseModel<String> mBase = new BaseModel<>();
        mBase.code = code;
        if (code == 0) mBase.data = text;
        else mBase.msg = text;
        if (callBackFunctionMap != null) setResult(mBase, callBackFunctionMap.remove(seq));
    }

    // 退出Activity
    private void pageFinish() {
        finish();
        playSlideOutTransition();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed: it steps back in web history when it can, and otherwise
        // closes the page through pageFinish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (bridgeWebView != null) {
                if (bridgeWebView.canGoBack()) {
                    bridgeWebView.goBack();
                } else {
                    pageFinish();
                }
            }
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // With the map set to null, httpResult ignores responses that arrive after destruction.
        if (callBackFunctionMap != null) {
            callBackFunctionMap.clear();
            callBackFunctionMap = null;
        }
        if (bridgeWebView != null) {
            // History and child views are cleared before destroy, and the WebView is not used
            // after it.
            bridgeWebView.clearAnimation();
            bridgeWebView.clearHistory();
            bridgeWebView.removeAllViews();
            bridgeWebView.destroy();
        }
    }

    /**
     * Serializes the model with Gson and passes it to the page; a null callback or model is
     * skipped, for example when a callback was already removed.
     */
    private void setResult(BaseModel<String> mBase, CallBackFunction function) {
        if (function != null && mBase != null) {
            function.onCallBack(new Gson().toJson(mBase));
        }
    }

    private void openApplet() {
        //拉起小程序页面
        IWXAPI api = WXAPIFactory.createWXAPI(this, WXPayEntryActivity.WxAppId);
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = WXPayEntryActivity.WxAppletId; // 填小程序原始id
        req.path = path;                  //拉起小程序页面的可带参路径，不填默认拉起小程序首页
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
        api.sendReq(req);
        UMManager.getInstance().markOnEvent("openApplet", "");
    }

    private void shareAppletToWEIXIN(String path, int shareAppletType, String appletTitle, String appletDesc, String userName,String hdImage, final CallBackFunction function) {
        // If the sharing app is not installed, the page gets a toast and a code 1 reply. Otherwise
        // no reply is sent, and outcomes go only to the analytics events below.
        boolean isWX_INSTALL = UMShareAPI.get(this).isInstall(this, SHARE_MEDIA.WEIXIN);
        if (!isWX_INSTALL) {
            Toast.makeText(this, "请检查安装微信后重试", Toast.LENGTH_SHORT).show();
            BaseModel<String> mBase = new BaseModel<>();
            mBase.code = 1;
            mBase.msg = "请检查安装微信后重试";
            setResult(mBase, function);
            return;
        }
        // The stored user is read from the cache as JSON; with no stored user the id stays empty
        // and the path is shared as it is.
        String userStr = ACache.get(MainApplication.getInstance()).getAsString("user");
        Gson gson = new Gson();
        User user = gson.fromJson(userStr, User.class);
        String userid = "";
        if (user != null) {
            userid = user.userid;
        }

        UMMin umMin = new UMMin("https://www.shop.example");
        // A page-supplied image is used as the thumbnail when present, otherwise the bundled goods
        // drawable.
        if (!StringUtils.isNull(hdImage)) {
            umMin.setThumb(new UMImage(this, hdImage));
        }else{
            umMin.setThumb(new UMImage(this, R.drawable.goods));
        }
        umMin.setTitle(appletTitle);//分享标题
        umMin.setDescription(appletDesc);//分享内容
        // Example: the default path ending in initiator= with user id 42 shares a path ending in
        // initiator=42.
        umMin.setPath(path + userid);//分享小程序的路径
        // Types 0, 1 and 2 set the static share Config to release, test or preview builds; other
        // values leave it as it was.
        if (shareAppletType == 0) {
            Config.setMini();
        } else if (shareAppletType == 1) {
            Config.setMiniTest();
        } else if (shareAppletType == 2) {
            Config.setMiniPreView();
        }
        umMin.setUserName(userName);//分享的小程序原始ID
        ShareAction shareAction = new ShareAction(this).withMedia(umMin);
        shareAction.setPlatform(SHARE_MEDIA.WEIXIN)//传入平台
                .setCallback(new UMShareListener() {
                    @Override
                    public void onStart(SHARE_MEDIA platform) {
                        LogUtil.e(TAG, "分享开始" + platform.getName());
                    }

                    @Override
                    public void onResult(SHARE_MEDIA platform) {
                        LogUtil.e(TAG, "分享成功");
                        UMManager.getInstance().markOnEvent("shareAppletSu");
                    }

                    @Override
                    public void onError(SHARE_MEDIA platform, Throwable t) {
                        LogUtil.e(TAG, "onError --> " + t.getMessage());
                        UMManager.getInstance().markOnEvent("shareAppletFail");
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA platform) {
                        LogUtil.e(TAG, "分享取消");
                        UMManager.getInstance().markOnEvent("shareAppletCancel");
                    }
                })//回调监听器
                .share();
    }

    //layout文件转化bitmap
    private Bitmap createBitmap(View v) {
        // Uses the view's layout params as exact measure sizes, so they must hold concrete pixel
        // sizes.
        int w = View.MeasureSpec.makeMeasureSpec(
                v.getLayoutParams().width, View.MeasureSpec.EXACTLY);
        int h = View.MeasureSpec.makeMeasureSpec(
                v.getLayoutParams().height,
                View.MeasureSpec.EXACTLY);
        v.measure(w, h);
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());

        // Draws the laid-out view into an ARGB_8888 bitmap at 4 bytes per pixel: a 200 by 100 view
        // gives 200 * 100 * 4 = 80,000 bytes.
        Bitmap bmp = Bitmap.createBitmap(v.getWidth(),
                v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        v.draw(c);
        return bmp;
    }
}
