package com.github.lzyzsd.jsbridge;

/**
 * Stand-in for JsBridge's BridgeHandler: native code the page calls by name with its data;
 * function answers the page.
 */
public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}
