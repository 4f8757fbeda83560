/*
 * Wraps a non-cancelable AlertDialog built from a layout that has a title, a content line, an
 * underlined link line, a bottom line and OK/Cancel buttons. Each setter writes text or a listener
 * into the inflated view, so setters take effect whether they are called before or after show().
 * Tapping the link line opens whatever text it holds as a VIEW intent. show() displays the dialog
 * once and sizes its window to four fifths of the screen width.
 */
package com.draronex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.draronex.ad10.MainApplication;
import com.draronex.ad10.R;
import com.draronex.utils.ScreenUtil;

public class LocationDialog {
    /**
     * The inflated layout; each setter finds its child views in it by id.
     */
    View view = null;
    Context context;
    AlertDialog mDialog = null;

    public LocationDialog(Context context) {
        this.context = context;
        // A null context falls back to ContextHolder's context, which is then used for inflating,
        // building and starting activities.
        if (context == null) {
            this.context = ContextHolder.getContext();
        }
        view = LayoutInflater.from(this.context).inflate(R.layout.layout_location_dialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        // The back key and outside taps do not close the dialog, so a button listener has to call
        // close().
        builder.setCancelable(false);
        builder.setView(view);
        mDialog = builder.create();

        TextView location = view.findViewById(R.id.lab_content_link);
        location.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
        // The link opened is the text currently shown. setContent2 clears it to empty, and any
        // startActivity failure is printed rather than thrown.
        location.setOnClickListener(v -> {
            String link = ((TextView) v).getText().toString();
            try {
                Intent i = new Intent();
                i.setAction("android.intent.action.VIEW");
                i.setData(Uri.parse(link));
                this.context.startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * The button is part of the custom view, not a dialog button, so tapping it does not dismiss
     * the dialog by itself.
     */
    public void setOkClickListener(View.OnClickListener listener) {
        view.findViewById(R.id.btn_ok).setOnClickListener(listener);
    }

    public void setCancelClickListener(View.OnClickListener listener) {
        view.findViewById(R.id.btn_cancel).setOnClickListener(listener);
    }

    public void setTitle(String titleStr) {
        ((TextView) view.findViewById(R.id.lab_title)).setText(titleStr);
    }

    /**
     * Int overloads resolve strings through MainApplication's resources, not through this.context.
     */
    public void setTitle(int resId) {
        setTitle(MainApplication.getInstance().getResources().getString(resId));
    }

    /**
     * Variant with no link: the content is set, and the link and bottom lines are cleared to
     * empty.
     */
    public void setContent2(String contentStr) {
        ((TextView) view.findViewById(R.id.lab_content)).setText(contentStr);
        ((TextView) view.findViewById(R.id.lab_content_link)).setText("");
        ((TextView) view.findViewById(R.id.lab_content_bottom)).setText("");
    }
    public void setContent2(int resId) {
        setContent2(MainApplication.getInstance().getResources().getString(resId));
    }

    /**
     * Sets the content and a fixed link, and clears the bottom line.
     */
    public void setContent(String contentStr) {
        ((TextView) view.findViewById(R.id.lab_content)).setText(contentStr);
        ((TextView) view.findViewById(R.id.lab_content_link)).setText("https://source.android.com/devices/bluetooth/ble#ble-scanning");
        ((TextView) view.findViewById(R.id.lab_content_bottom)).setText("");
    }
    public void setContent(int resId) {
        setContent(MainApplication.getInstance().getResources().getString(resId));
    }

    /**
     * The bottom text gets a trailing newline, e.g. "Note" becomes "Note\n".
     */
    public void setContent(String contentStr, String strBottom) {
        ((TextView) view.findViewById(R.id.lab_content)).setText(contentStr);
        ((TextView) view.findViewById(R.id.lab_content_link)).setText("https://source.android.com/devices/bluetooth/ble#ble-scanning");
        ((TextView) view.findViewById(R.id.lab_content_bottom)).setText(strBottom + "\n");
    }

    public void setContent(int contentId, int bottomId) {
        setContent(MainApplication.getInstance().getResources().getString(contentId),
                MainApplication.getInstance().getResources().getString(bottomId));
    }

    public void setOkBtnText(String okStr) {
        ((TextView) view.findViewById(R.id.btn_ok)).setText(okStr);
    }

    public void setOkBtnText(int okId) {
        setOkBtnText(MainApplication.getInstance().getResources().getString(okId));
    }

    public void setCancelBtnText(String cancelStr) {
        ((TextView) view.findViewById(R.id.btn_cancel)).setText(cancelStr);
    }

    public void setCancelBtnText(int cancelId) {
        setCancelBtnText(MainApplication.getInstance().getResources().getString(cancelId));
    }

    public void close() {
        mDialog.dismiss();
    }


    /**
     * Returns early when the dialog is already showing, so repeated calls do not restyle it.
     */
    public void show() {
        if (mDialog == null || mDialog.isShowing()) {
            return;
        }

        mDialog.show();

        Window mWindow = mDialog.getWindow();
        mWindow.setBackgroundDrawableResource(android.R.color.transparent);


        if (context == null) {
            context = ContextHolder.getContext();
        }
        // context is cast to Activity, so the dialog must have been created with an Activity for
        // this line to succeed.
        ScreenUtil.init((Activity) context);

        int width = ScreenUtil.screenWidth;
        WindowManager.LayoutParams layoutparams = mWindow.getAttributes();
        // The width keeps four fifths of the screen, e.g. 1080 - 1080 / 5 = 864 pixels.
        layoutparams.width = width - width / 5;
        layoutparams.alpha = 0.9f;
        layoutparams.gravity = Gravity.CENTER;
        mWindow.setAttributes(layoutparams);

    }

}
