/*
 * Shows a centred message dialog whose only action is a button that closes it. showDialog inflates
 * the layout and sizes it from the screen width. It then has initView fill in the message and
 * attach the click handler, and has windowDeploy place the window before showing it. The message
 * is held in chooseInfo between those two steps.
 */
package com.draronex.Dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.draronex.ad10.R;
import com.draronex.utils.ScreenUtil;

public class OnSureDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private String chooseInfo;

    private TextView tvSure;
    private TextView tv_content;

    public OnSureDialog(Context context) {
        super(context, R.style.ActionSheetDialogStyle);//自定义的样式
        this.context = context;
    }

    /**
     * The constructor's context must be an Activity because of the cast for ScreenUtil. Both sides
     * come from the screen width, so a 1080-pixel-wide screen gives content of 756 by 432.
     */
    public void showDialog(int type, int windowType, String info) {
        ScreenUtil.init((Activity) context);
        View view = View.inflate(context, R.layout.sure_layout, null);
        int width = ScreenUtil.screenWidth * 7 / 10;
        int height =  ScreenUtil.screenWidth * 4 / 10;
        chooseInfo = info;
        setContentView(view, new ViewGroup.LayoutParams(width, height));
        // This has to follow setContentView, because findViewById only searches the content view
        // that is already set.
        initView(type);
        windowDeploy(0, 0);
        setCanceledOnTouchOutside(true);
        show();
    }

    /**
     * x and y are offsets from the centred position, so showDialog's 0, 0 leaves the dialog
     * exactly centred.
     */
    public void windowDeploy(int x, int y) {
        Window win = this.getWindow();
        win.setWindowAnimations(R.style.ActionSheetDialogStyle);
        win.setBackgroundDrawableResource(R.color.vifrification);
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.x = x;
        lp.y = y;
        lp.gravity = Gravity.CENTER;
        win.setAttributes(lp);
    }



    public void initView(int type) {
        tv_content = findViewById(R.id.tv_content);
        tv_content.setText(chooseInfo);

        tvSure = findViewById(R.id.tv_sure);
        tvSure.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only tv_sure is given this listener, so any other id simply falls through.
        switch (v.getId()) {
            case R.id.tv_sure:
                dismiss();
                break;
        }
    }
}
