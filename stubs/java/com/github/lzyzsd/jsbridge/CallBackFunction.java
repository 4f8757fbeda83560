package com.github.lzyzsd.jsbridge;

/**
 * Stand-in for JsBridge's CallBackFunction: onCallBack hands data to the page's callback.
 */
public interface CallBackFunction {
    void onCallBack(String data);
}
