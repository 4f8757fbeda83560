package com.github.lzyzsd.jsbridge;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Stand-in for JsBridge's BridgeNoX5WebViewClient: set on the view it is given; when a page has
 * loaded it gives the page WebViewJavascriptBridge.callHandler(name, data, callback), which goes
 * through the view's JavaScript interface, and fires WebViewJavascriptBridgeReady.
 */
public class BridgeNoX5WebViewClient extends WebViewClient {
    private static final String BRIDGE_JS = "(function(){if(window.WebViewJavascriptBridge)return;"
            + "var cbs={},n=0;window.WebViewJavascriptBridge={"
            + "callHandler:function(name,data,cb){var id='';if(cb){id='cb_'+(++n);cbs[id]=cb;}"
            + BridgeNoX5WebView.INTERFACE + ".send(name,typeof data==='string'?data:JSON.stringify(data),id);},"
            + "_answer:function(id,data){var cb=cbs[id];delete cbs[id];if(cb)cb(data);}};"
            + "document.dispatchEvent(new Event('WebViewJavascriptBridgeReady'));})();";

    public BridgeNoX5WebViewClient(BridgeNoX5WebView webView) {
        webView.setWebViewClient(this);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        view.evaluateJavascript(BRIDGE_JS, null);
    }
}
