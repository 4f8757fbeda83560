/*
 * Splash screen that finishes with RESULT_OK, either 3.5 s after opening if the privacy policy was
 * accepted before, or as soon as the user accepts it in a dialog. Declining the first dialog shows
 * a second one. Accepting there also records agreement and initialises UMManager, while declining
 * again exits through MainApplication. The activity registers with MainApplication on create and
 * deregisters on destroy, where it also releases the immersion bar and the timer.
 */
package com.draronex.ad10;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.gyf.barlibrary.ImmersionBar;
import com.draronex.utils.SharedUtils;
import com.draronex.utils.UMManager;

import java.util.Timer;
import java.util.TimerTask;

public class BootPageActivity extends AppCompatActivity {
    private ImmersionBar bar;
    private Timer timer;
    /**
     * Kept as a field so onDestroy can cancel it. A Timer runs it on the timer's own thread rather
     * than the UI thread.
     */
    TimerTask task = new TimerTask() {
        public void run() {
            closeActivity();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boot_page);
        MainApplication.getInstance().addActivity(this);
        bar = ImmersionBar.with(this);
        bar.init();
        // Once either OK button stores true, later launches skip the dialogs and take this timed
        // path.
        if (SharedUtils.isAgree()) {
            timer = new Timer();
            timer.schedule(task, 3500);
        } else {
            PrivacyPolicyDlg dlg = new PrivacyPolicyDlg(this);
            dlg.show();
            dlg.setOkClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.close();
                    // Agreement is saved before UMManager is initialised, so initialisation only
                    // ever follows recorded consent.
                    SharedUtils.setAgree(true);
                    UMManager.getInstance().init(getApplicationContext());
                    closeActivity();
                }
            });
            dlg.setCancelClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.close();
                    // Built with BootPageActivity.this because plain this here would be the
                    // anonymous listener.
                    PrivacyPolicyAgainDlg policyAgainDlg = new PrivacyPolicyAgainDlg(BootPageActivity.this);
                    policyAgainDlg.show();
                    policyAgainDlg.setOkClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SharedUtils.setAgree(true);
                            UMManager.getInstance().init(getApplicationContext());
                            policyAgainDlg.close();
                            closeActivity();
                        }
                    });
                    policyAgainDlg.setCancelClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            policyAgainDlg.close();
                            // Exits the app rather than just finishing, so no result is delivered
                            // to the caller.
                            MainApplication.getInstance().exit();
                        }
                    });
                }
            });
        }
    }

    private void closeActivity() {
        // The intent carries no extras, so the caller sees only RESULT_OK.
        Intent intent = new Intent();
        this.setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bar != null) {
            bar.destroy();
        }
        // Cancelling stops a pending 3.5 s close from firing after the activity is destroyed,
        // and ends the timer's thread.
        if (task != null) {
            task.cancel();
            task = null;
        }
        // timer stays null on the dialog path, hence the check.
        if (timer != null) {
            timer.cancel();
        }
        MainApplication.getInstance().removeActivity(this);
    }
}
