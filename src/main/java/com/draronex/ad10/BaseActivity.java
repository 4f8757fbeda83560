/*
 * Base activity that calls a status-bar hook after every setContentView(int) and offers paired
 * left and right slide animations. setStatusBar does nothing here and is meant to be overridden.
 */
package com.draronex.ad10;

import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {


    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        setStatusBar();
    }

    /**
     * overridePendingTransition applies to the activity change just started or finished, so call
     * this right after startActivity or finish.
     */
    public void playSlideInTransition() {
        if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR) {
            this.overridePendingTransition(R.anim.activity_left_in, R.anim.activity_left_out);
        }
    }

    public void playSlideOutTransition() {
        if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR) {
            this.overridePendingTransition(R.anim.activity_right_in, R.anim.activity_right_out);
        }
    }

    protected void setStatusBar() {

    }
}
