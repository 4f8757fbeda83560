/*
 * Shows a web page in a WebView, taking the title and address from the Intent extras "title" and
 * "url", with JavaScript, DOM storage, a private database directory and zoom set up before
 * loading. The activity adds itself to the application's activity list in onCreate and removes
 * itself in onDestroy, where it also releases the status bar helper, the WebView and any dialog
 * still showing. When the page is PrivacyPolicyDlg.POLICYURL and the stored "isShowPolicy" flag is
 * still true, the flag is cleared and a notice dialog is shown once.
 */
package com.draronex.ad10;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gyf.barlibrary.ImmersionBar;
import com.draronex.Dialog.OnSureDialog;
import com.draronex.utils.SharedPreferencesHelper;

public class PolicyDetailActivity extends AppCompatActivity implements View.OnClickListener {

    private WebView webView;
    private ImageView backButton;
    private ImmersionBar bar;
    private OnSureDialog sureDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy_detail);
        // Paired with removeActivity in onDestroy, so the application lists this activity only
        // while it is alive.
        MainApplication.getInstance().addActivity(this);
        
        //沉浸式状态栏
        bar = ImmersionBar.with(this);
        bar.init();
        backButton = findViewById(R.id.iv_back);
        backButton.setOnClickListener(this);
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        // A missing or empty title leaves the label with whatever text the layout gives it.
        if (!TextUtils.isEmpty(title)){
            TextView lab_Title = findViewById(R.id.lab_title);
            lab_Title.setText(title);

        }
        webView = findViewById(R.id.id_web);

        // A scale of 0 leaves the initial zoom to the WebView's default instead of a fixed
        // percentage.
        webView.setInitialScale(0);
        webView.setVerticalScrollBarEnabled(false);
        WebSettings setting = webView.getSettings();
        setting.setJavaScriptEnabled(true);
        setting.setJavaScriptCanOpenWindowsAutomatically(true);
        setting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // Fixed at 100 percent so the system font size setting does not rescale page text.
        setting.setTextZoom(100);
        setting.setSupportZoom(true);
        setting.setBuiltInZoomControls(true);
        // Form data and passwords are not stored, and pages cannot read file or content URLs.
        setting.setSaveFormData(false);
        setting.setSavePassword(false);
        setting.setAllowFileAccess(false);
        setting.setAllowContentAccess(false);
        setting.setAllowUniversalAccessFromFileURLs(false);

        String databaseDir;
        setting.setMediaPlaybackRequiresUserGesture(false);
        // One app-private directory, created by getDir if absent, serves below as the web
        // database, geolocation and app cache path.
        databaseDir = webView.getContext().getApplicationContext().getDir("database", MODE_PRIVATE).getPath();

        setting.setDatabaseEnabled(true);
        setting.setDatabasePath(databaseDir);

        setting.setGeolocationDatabasePath(databaseDir);
        setting.setDomStorageEnabled(true);
        setting.setGeolocationEnabled(true);
        // 1024 * 1024 * 5 = 5,242,880 bytes, that is 5 MB of app cache.
        setting.setAppCacheMaxSize(1024 * 1024 * 5);
        setting.setAppCachePath(databaseDir);
        setting.setAppCacheEnabled(true);

        String url = intent.getStringExtra("url");
        // With no url extra nothing loads and the page stays blank.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }

        // The flag reads as true until it has been written, so the first policy view after install
        // qualifies.
        if (!TextUtils.isEmpty(url)&&(boolean)SharedPreferencesHelper.getInstance().get("isShowPolicy",true)){
            // The URL must match exactly, and the flag is set to false before the dialog shows, so
            // the notice appears at most once while the stored preferences last.
            if (url.equals(PrivacyPolicyDlg.POLICYURL)){
                SharedPreferencesHelper.getInstance().put("isShowPolicy",false);
                sureDialog = new OnSureDialog(this);
                sureDialog.showDialog(0,0,"5.3 注销账号的内容说明有更新");
            }
        }
    }

    //销毁Activity
    @Override
    protected void onDestroy() {
        super.onDestroy();
        MainApplication.getInstance().removeActivity(this);

        if (bar != null) {
            bar.destroy();
        }

        if (webView!=null){
            webView.destroy();
        }

        // A dialog still visible is dismissed so it does not outlive this activity's window.
        if (sureDialog!=null&&sureDialog.isShowing()){
            sureDialog.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        // Only the back button uses this listener, so any click closes the page.
        this.finish();
    }
}
