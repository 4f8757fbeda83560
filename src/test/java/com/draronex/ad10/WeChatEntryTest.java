/*
 * Builds answers the way WeChat's app sends them and checks which ones make WXPayEntryActivity
 * finish during setup. An answer has to carry the right token key and checksum. Only pay and mini
 * program answers close the activity, whether they arrive at creation or as a new intent.
 * WXEntryActivity finishes at once when started with no intent.
 */
package com.draronex.ad10;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.draronex.ad10.wxapi.WXEntryActivity;
import com.draronex.ad10.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The activities WeChat answers into.
 */
public class WeChatEntryTest extends AppTest {

    /**
     * An answer as WeChat's app sends it: the response's bundle, WeChat's token and the SDK's checksum.
     */
    private static Intent fromWeChat(BaseResp resp) {
        Bundle b = new Bundle();
        resp.toBundle(b);
        // The same content, version and package go both into the extras and into the checksum
        // call.
        String content = "weixin://sendresp?appid=" + WXPayEntryActivity.WxAppId;
        return new Intent().putExtras(b).putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content).putExtra("_mmessage_sdkVersion", 1)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, 1, "com.tencent.mm"));
    }

    private static boolean closes(Intent intent) {
        // setup runs the activity through create and resume, so isFinishing shows whether the
        // entry closed itself on the answer.
        return Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup().get().isFinishing();
    }

    @Test
    public void aPayAnswerClosesThePayEntry() {
        PayResp pay = new PayResp();
        pay.errCode = -2;
        assertTrue(closes(fromWeChat(pay)));
    }

    @Test
    public void onlyPayAndMiniProgramAnswersFromWeChatCloseIt() {
        assertTrue(closes(fromWeChat(new WXLaunchMiniProgram.Resp())));
        assertFalse(closes(fromWeChat(new SendAuth.Resp())));
        // With a replaced checksum or a replaced token key, even a pay answer leaves the activity
        // open.
        assertFalse(closes(fromWeChat(new PayResp()).putExtra("_mmessage_checksum", new byte[16])));
        assertFalse(closes(fromWeChat(new PayResp()).putExtra("wx_token_key", "other")));
        // An answer that comes to the open activity as a new intent.
        ActivityController<WXPayEntryActivity> open = Robolectric.buildActivity(WXPayEntryActivity.class, new Intent()).setup();
        assertFalse(open.get().isFinishing());
        open.newIntent(fromWeChat(new PayResp()));
        assertTrue(open.get().isFinishing());
    }

    @Test
    public void theShareEntryClosesAtOnce() {
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
    }
}
