/*
 * Receives WeChat Open SDK responses for payments and mini-program launches. onCreate and
 * onNewIntent both hand the activity's intent to an IWXAPI created for WxAppId, and that API calls
 * back onReq or onResp on this activity. onResp logs the payment error code. It closes the
 * activity for pay and mini-program responses, and any other response type leaves it open.
 */
package com.draronex.ad10.wxapi;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.draronex.utils.LogUtil;

import org.json.JSONObject;

public class WXPayEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {
    private String TAG = "HH";
    private IWXAPI api;

    public static String WxCorpId = "YOUR_WX_CORP_ID";
    public static String WxCustomerServiceURL = "https://work.weixin.qq.com/kfid/YOUR_KF_ID?enc_scene=YOUR_ENC_SCENE";

    public static String WxAppId = "YOUR_WX_APP_ID";
    public static String WxAppletId = "YOUR_WX_APPLET_ID";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The api is created only here, so onNewIntent relies on onCreate having run first for
        // this instance.
        api = WXAPIFactory.createWXAPI(this, WxAppId);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent keeps later getIntent calls in step with the intent just handled.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        LogUtil.d(TAG, "onPayFinish, errCode = " + resp.errCode);

        // Only payment responses get a readable outcome logged for codes 0, -1 and -2; other codes
        // get only the generic errCode line above.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    LogUtil.d(TAG, "onResp: resp.errCode = 0   支付成功");
                    break;
                case BaseResp.ErrCode.ERR_COMM:
                    LogUtil.d(TAG, "onResp: resp.errCode = -1  支付错误");
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    LogUtil.d(TAG, "onResp: resp.errCode = -2  用户取消");
                    break;
                default:
                    break;
            }
            try {
                JSONObject obj = new JSONObject();
                obj.put("payResult", resp.errCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Both handled response types close this activity once WeChat has reported back.
            finish();
        } else if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
            finish();
        }
    }
}
