package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for JsBridge's BridgeNoX5WebView: a WebView whose page calls registered handlers
 * through the JavaScript interface named INTERFACE (send(handlerName, data, callbackId)); a
 * handler's answer goes back to the page's WebViewJavascriptBridge._answer(callbackId, data).
 */
public class BridgeNoX5WebView extends WebView {
    public static final String INTERFACE = "BridgeNative";
    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private BridgeHandler defaultHandler;
    private final Handler main = new Handler(Looper.getMainLooper());

    public BridgeNoX5WebView(Context context) {
        this(context, null);
    }

    public BridgeNoX5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(this, INTERFACE);
    }

    public void registerHandler(String name, BridgeHandler handler) {
        handlers.put(name, handler);
    }

    public void setDefaultHandler(BridgeHandler handler) {
        defaultHandler = handler;
    }

    /** Called by the page on the bridge thread; the handler runs on the main thread. */
    @JavascriptInterface
    public void send(final String handlerName, final String data, final String callbackId) {
        main.post(() -> {
            BridgeHandler handler = handlers.getOrDefault(handlerName, defaultHandler);
            if (handler != null) {
                handler.handler(data, answer -> {
                    if (callbackId != null && !callbackId.isEmpty()) {
                        main.post(() -> evaluateJavascript("WebViewJavascriptBridge._answer("
                                + JSONObject.quote(callbackId) + "," + JSONObject.quote(answer) + ")", null));
                    }
                });
            }
        });
    }
}
