/*
 * Empty subclass whose WeChat callback handling comes entirely from the Umeng share SDK's
 * WXCallbackActivity.
 */
package com.draronex.ad10.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {

}
