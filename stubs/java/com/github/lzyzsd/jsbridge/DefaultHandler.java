package com.github.lzyzsd.jsbridge;

/**
 * Stand-in for JsBridge's DefaultHandler: takes the page's calls to names that have no handler and
 * answers them with empty data, so the page's callback is not left waiting.
 */
public class DefaultHandler implements BridgeHandler {
    @Override
    public void handler(String data, CallBackFunction function) {
        function.onCallBack("");
    }
}
