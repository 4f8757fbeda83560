/*
 * Builds the first privacy consent dialog: a non-cancelable AlertDialog whose body comes from the
 * txt_pp_content string, with its two markers replaced by localized link titles shown as blue
 * clickable links. Tapping a link starts PolicyDetailActivity with that title and an address: for
 * the first link, a bundled asset page picked by saved or system language; for the second,
 * POLICYURL. The text is built once in the constructor, and callers then attach OK and cancel
 * listeners, show the dialog and close it.
 */
package com.draronex.ad10;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.draronex.common.ACache;
import com.draronex.common.LanguageUtils;
import com.draronex.utils.ScreenUtil;

public class PrivacyPolicyDlg {
    /**
     * PolicyDetailActivity compares loaded pages against this exact string to decide whether to
     * show its one-time update notice.
     */
    public static final String POLICYURL = "https://www.shop.example/h5/share/ad10/index.html";
    AlertDialog mDialog = null;
    Context context;
    View view = null;
    TextView mTvLink = null;

    public PrivacyPolicyDlg(Context mcontext){
        context = mcontext;
        view = LayoutInflater.from(mcontext).inflate(R.layout.layout_privacy_police,null);
        AlertDialog.Builder builder = new AlertDialog.Builder(mcontext);
        builder.setCancelable(false);
        builder.setView(view);
        mDialog = builder.create();

        mTvLink = view.findViewById(R.id.lab_content);

        initUIText();
    }

    /**
     * Splits the template around the two markers, which must appear in this order, and rebuilds it
     * as text1 + first title + text3 + second title + text5 + newline. Example: template
     * "A[YONGHUXIEYI]B[YINSIZHENGCE]C" with titles "T1" and "T2" gives "AT1BT2C\n", with the first
     * link over 1 to 3 and the second over 4 to 6.
     */
    private void initUIText() {

        try {
            String totalText = context.getString(R.string.txt_pp_content);
            int agreementAt=totalText.indexOf("[YONGHUXIEYI]");
            // Searching from just past the first marker makes sure the second is found after it.
            int policyAt=totalText.indexOf("[YINSIZHENGCE]",agreementAt+1);

            // If either marker is missing, indexOf returns -1 and a substring call throws; the
            // catch prints the error and the text view keeps its layout text.
            String text1=totalText.substring(0,agreementAt);
            String text2= context.getString(R.string.txt_yonghuxieyi);
            String text3=totalText.substring(agreementAt+"[YONGHUXIEYI]".length(),policyAt);
            String text4=context.getString(R.string.txt_yinsizhengce);
            String text5=totalText.substring(policyAt+"[YINSIZHENGCE]".length());

            String newText=text1+text2+text3+text4+text5+"\n";

            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(newText);

            // Offsets are taken from the rebuilt text, because the titles and the markers differ
            // in length.
            int start1=text1.length();
            int end1=start1+text2.length();

            int start2=end1+text3.length();
            int end2=start2+text4.length();

            setLinkSpan(builder,start1,end1, new Pair<>(context.getString(R.string.txt_yonghuxieyi),getUserAgreementUrl()));

            setLinkSpan(builder,start2,end2,new Pair<>(context.getString(R.string.txt_yinsizhengce),getPrivacyPolicyUrl()));

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * The file name ends with getCurrentLang's code, so the default choices give
     * yonghuxieyi_cn.html or yonghuxieyi_en.html.
     */
    private String getUserAgreementUrl() {
        return "file:///android_asset/html/yonghuxieyi_"+getCurrentLang()+".html";
    }

    /**
     * A locale saved under key_save_Locale wins and is lowercased; otherwise cn is returned if the
     * system language uppercased contains ZH, and en for any other language. Example: saved "EN"
     * gives "en"; nothing saved and language "zh" gives "cn".
     */
    private String getCurrentLang(){
        String save_local = ACache.get(context).getAsString("key_save_Locale");
        if (TextUtils.isEmpty(save_local)){
            save_local = LanguageUtils.getLanguage().toUpperCase().contains("ZH")?"cn":"en";
        }else{
            save_local=save_local.toLowerCase();
        }
        return save_local;
    }

    /**
     * Marks start to end as clickable and blue, and installs LinkMovementMethod so the TextView
     * passes taps to the span. Both calls share one builder, so after the second call the view
     * shows both links.
     */
    private void setLinkSpan(SpannableStringBuilder style,int start,int end,Pair<String,String> urlInfo){

        style.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {

                // Starts the page from the dialog's context, the same one show casts to Activity.
                Intent intent = new Intent(context, PolicyDetailActivity.class);
                intent.putExtra("title",urlInfo.first);
                intent.putExtra("url",urlInfo.second);
                context.startActivity(intent);
            }
        },start,end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        //设置文本
        mTvLink.setText(style);

        //设置部分文本颜色
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#3592FF"));
        // Exclusive bounds mean text inserted at either edge would not take the colour.
        style.setSpan(foregroundColorSpan, start, end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        //配置给TextView
        mTvLink.setMovementMethod(LinkMovementMethod.getInstance());
        mTvLink.setText(style);
    }

    public void setOkClickListener(View.OnClickListener onClickListener){
        View btn_ok = view.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(onClickListener);
    }

    public void setCancelClickListener(View.OnClickListener onClickListener){
        View btn_cancel = view.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(onClickListener);
    }


    public void close() {
        mDialog.dismiss();
    }

    public void show() {

        mDialog.show();
        Window window = mDialog.getWindow();
        // A transparent window background leaves only the layout's own drawing visible.
        window.setBackgroundDrawableResource(android.R.color.transparent);

        // The context must be an Activity here, otherwise the cast throws ClassCastException.
        ScreenUtil.init((Activity)context);
        int w = ScreenUtil.screenWidth;
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Same four-fifths width as before, e.g. 1080 - 216 = 864 pixels; an alpha of 0.9 lets a
        // tenth of what lies behind show through.
        layoutParams.width = w-(w/5);
        layoutParams.alpha = 0.9f;//玻璃透明度
        layoutParams.gravity = Gravity.CENTER;//显示位置
        window.setAttributes(layoutParams);

    }

    private String getPrivacyPolicyUrl() {
        return PrivacyPolicyDlg.POLICYURL;
    }
}
