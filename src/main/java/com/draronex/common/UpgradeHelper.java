/*
 * Checks a remote endpoint for a newer build of the running app, then downloads and installs it.
 * start() reads the installed versionCode, picks an upgrade URL from region and saved locale, and
 * sends a GET. The JSON reply is parsed into AppModel; a strictly higher versionCode with a
 * non-empty URL either opens a confirm dialog or goes straight to downloadFile(). downloadFile()
 * saves the package to the external cache directory and passes it to install(). One progress HUD
 * is shown and dismissed around each network step.
 */
package com.draronex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.draronex.ad10.R;
import com.draronex.model.AppModel;
import com.draronex.utils.LanguageUtil;
import com.draronex.utils.LogUtil;
import com.draronex.utils.StringUtils;

import java.io.File;

public class UpgradeHelper {
	/**
	 * Holds the last downloaded package. It is set just before install(), so it stays available if
	 * installation waits on the permission screen.
	 */
	public File file = null;
	Context context = null;

	/**
	 * A single non-cancellable spinner shared by the check and download phases. Its label changes
	 * per phase and follows download progress.
	 */
	private KProgressHUD hud;
	/**
	 * The button lambdas read this field when clicked. That works because it is assigned before
	 * the dialog is shown.
	 */
	AlertDialog mDialog = null;
	private static String mBasePath;
	private String TAG = "--dow--";

	public UpgradeHelper(Context ctx) {
		this.context = ctx;
		hud = KProgressHUD.create(context)
				.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
				.setCancellable(false)
				.setAnimationSpeed(2)
				.setDimAmount(0.5f);

	}
	/**
	 * Defaults to offering a newer version in a dialog instead of downloading it silently.
	 */
	public void start() {
		start(true);
	}
	public void start(boolean showDialog) {

		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager().
					getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		final int versionCode = packageInfo.versionCode;

		hud.setLabel("check...").show();

		// pick the upgrade server by saved locale
		String LocalLanguage = ACache.get(context).getAsString("key_save_Locale");
		// Constants.app_upgrade is kept only when isChina() is true and the saved locale is unset
		// (per StringUtils.isNull) or exactly "CN". For example, China with a saved "EN" switches
		// to the foreign URL, and any non-China device always uses it.
		String url = Constants.app_upgrade;
		if(LanguageUtil.isChina()){
			if(!StringUtils.isNull(LocalLanguage)){
				if(!LocalLanguage.equals("CN")){
					url = Constants.app_upgrade_foreign;
				}
			}
		}else{
			url = Constants.app_upgrade_foreign;
		}
		HttpUtils.doHttpRequest("GET", url, null,
				new HttpUtils.StringCallback() {
					@Override
					public void onSuccess(String result) {
						LogUtil.i("doHttpReqeust", result);
						hud.dismiss();

						try {
							Gson gson = new Gson();
							AppModel appModel = gson.fromJson(result,AppModel.class);
							// An equal remote code, an empty URL or a parse exception ends the
							// check with nothing shown beyond the dismissed HUD.
							if (appModel.getVersionCode() > versionCode) {
								final String url = appModel.getDownloadUrl();
								if(!TextUtils.isEmpty(url)) {
									if(showDialog){ //提示更新
										// 显示自定义对话框
											View mView = LayoutInflater.from(context).inflate(R.layout.layout_dialog, null);
											TextView textTitle = mView.findViewById(R.id.text_title);
										    String strTitle = context.getResources().getString(R.string.text_update_title);
											LogUtil.d("--lg--","获取对话框的标题："+ strTitle);
										 	textTitle.setText(strTitle);
											AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
											dialogBuilder.setView(mView);
											//关闭对话框
											mView.findViewById(R.id.btn_close).setOnClickListener(v -> mDialog.dismiss());
					                             //在线更新按钮
											mView.findViewById(R.id.btn_update).setOnClickListener(v -> {
												mDialog.dismiss();
												downloadFile(url);
											});

											mDialog = dialogBuilder.create();
											Window window = mDialog.getWindow();
											// The transparent window background lets the custom
											// layout's own shape show; alpha 0.9 makes the whole
											// dialog slightly see-through.
											window.setBackgroundDrawableResource(android.R.color.transparent);
											WindowManager.LayoutParams layoutParams = window.getAttributes();
											layoutParams.alpha = 0.9f;
											window.setAttributes(layoutParams);
											//显示对话框
											mDialog.show();
										}else{
											//静默更新
											downloadFile(url);
									   }
								}
							}
						}catch (Exception e){
							LogUtil.e("e",e.toString());
						}
					}

					@Override
					public void onFailure(int statusCode, Exception ex) {
						hud.dismiss();
					}
				});
	}
	private void downloadFile(String url) {
		hud.setLabel(context.getString(R.string.text_update_show)).show();

		HttpUtils.downloadFile(url, context.getExternalCacheDir().getAbsolutePath(),
				new IDownloadResult() {
					@Override
					public void onSucceed(File mfile) {
						hud.dismiss();
						file = mfile;
						install(file);
					}

					@Override
					public void onError(Exception ex) {
						hud.dismiss();
					}

					@Override
					public void onProgress(String str) {
						// Each progress string replaces the HUD label while the download runs.
						hud.setLabel(str);
					}
				});
	}

	private void install(final File file) {
           // From Android 8.0 onward the app needs the install-unknown-apps permission. Without
           // it, a non-cancellable dialog opens that settings page for this package via
           // startActivityForResult with request code 20. That requires context to be an Activity,
           // and nothing is installed in that branch.
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //开启权限
               boolean installAllowed = context.getPackageManager().canRequestPackageInstalls();
			   if (!installAllowed) {
				   new AlertDialog.Builder(context)
						   .setTitle(context.getResources().getString(R.string.text_app_install))
						   .setMessage(context.getResources().getString(R.string.text_install))
						   .setPositiveButton(context.getString(R.string.text_title_setting), (dialog1, which) -> {
							   Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
							   Uri packageURI = Uri.parse("package:" + context.getPackageName());
							   intent.setData(packageURI);
							   ((Activity)context).startActivityForResult(intent, 20);
						   })
						   .setCancelable(false)
						   .show();
			   } else {
				   Utils.installApk(context, file);
			   }
			}else{
			   Utils.installApk(context,file);
			}
	}
}
