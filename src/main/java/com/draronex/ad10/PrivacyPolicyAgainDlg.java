/*
 * Wraps a non-cancelable AlertDialog inflated from layout_privacypolice_again, whose OK and cancel
 * buttons take click handlers from the caller. The caller builds it, attaches both listeners,
 * calls show and later close. If no context is given, the one from ContextHolder is used for
 * inflating and for sizing the window.
 */
package com.draronex.ad10;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.draronex.common.ContextHolder;
import com.draronex.utils.ScreenUtil;

public class PrivacyPolicyAgainDlg {

    AlertDialog mDialog = null;
    Context context;
    View view = null;

    public PrivacyPolicyAgainDlg(Context mcontext){

        context = mcontext;
        // A null argument falls back to ContextHolder's context; show later casts this context to
        // Activity, so it must be one.
        if (context == null) {
            context = ContextHolder.getContext();
        }

        view = LayoutInflater.from(context).inflate(R.layout.layout_privacypolice_again,null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Back presses and outside taps cannot dismiss it, so only the caller's listeners, through
        // close, end it.
        builder.setCancelable(false);
        builder.setView(view);
        mDialog = builder.create();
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
        // Calling show while already showing does nothing, so the window is styled once per
        // display.
        if (mDialog != null && !mDialog.isShowing()) {
            mDialog.show();
            // The window is styled after show so the rounded background and width apply to the
            // displayed window.
            Window window = mDialog.getWindow();
            window.setBackgroundDrawableResource(R.drawable.layout_round_rect);

            if (context == null) {
                context = ContextHolder.getContext();
            }
            ScreenUtil.init((Activity)context);
            int w = ScreenUtil.screenWidth;
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // Four fifths of the screen width with integer division: on a 1080 pixel screen, 1080
            // - 1080/5 = 1080 - 216 = 864 pixels.
            layoutParams.width = w-(w/5);
            // An alpha of 1 keeps the window fully opaque.
            layoutParams.alpha = 1;//玻璃透明度
            layoutParams.gravity = Gravity.CENTER;//显示位置
            window.setAttributes(layoutParams);
        }
    }
}
