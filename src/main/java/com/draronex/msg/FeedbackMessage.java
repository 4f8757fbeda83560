/*
 * Sends user feedback requests to the backend and returns each JSON reply to the Cordova callback.
 * execute maps func to a type. submit and reply post the given JSON through beginHttp, while get,
 * getreply and resolve post to an endpoint with an id appended to the path. Before a submit or
 * reply is sent, unless the data sets uncheck, createZipFile zips the local and BLE log files and
 * uploadLog uploads them. The feedback is then posted only from the upload callback, carrying the
 * returned log URL. doHttp adds the device time zone to every successful reply.
 */
package com.draronex.msg;

import android.text.TextUtils;

import com.peldatix.obdbluetooth.BleCmdLogger;
import com.peldatix.obdbluetooth.BleConnector;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.draronex.ad10.MainApplication;
import com.draronex.ad10.R;
import com.draronex.common.Constants;
import com.draronex.common.ContextHolder;
import com.draronex.common.OkGoHelper;
import com.draronex.common.SystemUtil;
import com.draronex.common.VersionUtil;
import com.draronex.common.ZipUtil;
import com.draronex.model.BaseModel;
import com.draronex.model.UpdateModel;
import com.draronex.model.User;
import com.draronex.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackMessage extends BaseMessage {

    @Override
    public void execute(CordovaArgs args) {
        try {
            JSONObject params = args.getJSONObject(0);
            // -1 marks an unknown func and ends in a 406 reply. The numbers are internal only:
            // getreply is 3 and resolve is 4, unlike their case order.
            int type = -1;
            String func = params.getString("func");
            switch (func) {
                case "submit"://提交反馈
                    type = 0;
                    break;
                case "get"://获取反馈列表
                    type = 1;
                    break;
                case "reply"://回复反馈
                    type = 2;
                    break;
                case "resolve"://关闭反馈
                    type = 4;
                    break;
                case "getreply"://获取反馈信息
                    type = 3;
                    break;
            }

            if (type == 0) {
                // optJSONObject returns null when data is missing or is not an object; beginHttp
                // then ends in its 500 reply once it tries to add fields, unless it first replies
                // offline.
                submit(params.optJSONObject("data"));
            } else if (type == 1) {
                get(params.optString("data"));
            } else if (type == 2) {
                reply(params.optJSONObject("data"));
            } else if (type == 3) {
                getreply(params.optString("data"));
            } else if (type == 4) {
                resolve(params.optString("data"));
            } else {
                this.setBaseResult(406, "not find func");
            }
        } catch (JSONException e) {
            // Only a missing first argument or a missing func reaches here, because getJSONObject
            // and getString throw while the rest use opt getters.
            e.printStackTrace();
            this.setBaseResult(500, e.getMessage());
        }
    }

    private void beginHttp(String url, JSONObject json) {
        // Offline, the reply is code 1 with the network text; nothing is posted and no logs are
        // uploaded.
        if (!isNetWorkAvailable()) {
            BaseModel base = getBase();
            base.code = 1;
            base.msg = getString(R.string.text_network_isenable);
            setResult(base);
            return;
        }
        try {
            String version = SystemUtil.getSystemVersion();
            // Adds the platform prefix unless the version already names it in any letter case: 11
            // becomes Android 11, while android 11 is kept as is.
            if (!version.toLowerCase().contains("android"))
                version = "Android " + version;
            json.put("osver", version);
            json.put("os", "Android");
            // Logs are uploaded first unless data.uncheck is true; the post then waits for the
            // upload callback.
            if(!json.optBoolean("uncheck")){
                uploadLog(new UploadComplete() {
                    @Override
                    public void complete(String logUrl) {
                        try {
                            json.put("logUrl",logUrl);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Tagged with FeedbackMessage.this, because a plain this here would be the
                        // callback object.
                        PostRequest<String> request = OkGo.<String>post(url).upJson(json.toString()).tag(FeedbackMessage.this).cacheMode(CacheMode.NO_CACHE);
                        doHttp(request);
                    }
                });
                // Skips the direct post below, so the feedback is sent once, from the upload
                // callback.
                return;
            }
        } catch (Exception e) {
            // Covers failures while building the body or starting the upload, including a null
            // json, and replies 500.
            LogUtil.d("feedBack", "feedbackMessage " + e.getStackTrace().toString());
            this.setBaseResult(500, e.getMessage());
            return;
        }
        // Reached only when uncheck is true: the body goes out without a logUrl.
        PostRequest<String> request = OkGo.<String>post(url).upJson(json.toString()).tag(this).cacheMode(CacheMode.NO_CACHE);
        doHttp(request);
    }
    /**
     * The default time zone ID, such as Europe/Berlin, or empty if reading it throws.
     */
    private String getTimeZone(){
        String zone = "";
        try {
            zone = TimeZone.getDefault().getID();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return zone;
    }
    /**
     * The reply body must be a JSON object: the zone is added and the object is passed to success.
     * A body that does not parse replies 501; transport and HTTP errors go to setHttpError.
     */
    private void doHttp(PostRequest<String> request) {
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                String result = response.body();
                try {
                    JSONObject reply = new JSONObject(result);
                    reply.put("zone",getTimeZone());
                    callbackContext.success(reply);
                } catch (Exception ex) {
                    FeedbackMessage.this.setBaseResult(501, ex.getMessage());
                }
            }

            @Override
            public void onError(Response<String> response) {
                LogUtil.d("HttpError", "http错误结果 :" + response.body());
                super.onError(response);
                FeedbackMessage.this.setHttpError(response);
            }
        });

    }

    private void submit(JSONObject json) {
        beginHttp(Constants.feedbackSubmit, json);
    }

    private void reply(JSONObject json) {
        beginHttp(Constants.feedbackReply, json);
    }

    /**
     * resolve, get and getreply send no body. The id is appended to the URL path, so an empty id
     * posts to the base URL followed by a slash.
     */
    private void resolve(String pid) {
        PostRequest<String> request = OkGo.<String>post(Constants.feedbackResolve + "/" + pid).tag(this).cacheMode(CacheMode.NO_CACHE);
        doHttp(request);
    }

    private void get(String userid) {
        PostRequest<String> request = OkGo.<String>post(Constants.feedbackGet + "/" + userid).tag(this).cacheMode(CacheMode.NO_CACHE);
        doHttp(request);
    }

    private void getreply(String pid) {
        PostRequest<String> request = OkGo.<String>post(Constants.feedbackGetreply + "/" + pid).tag(this).cacheMode(CacheMode.NO_CACHE);
        doHttp(request);
    }

    private void uploadLog(UploadComplete complete) {
        // May be null when there are no log files; the upload then goes without a file part.
        File fileZip = createZipFile();
        User userModel = MainApplication.getInstance().user;
        OkGoHelper helper = new OkGoHelper();
        HttpParams httpParams = new HttpParams();
        // Multipart form fields. The user fields fall back to empty strings when no user is set,
        // and boxver is sent only when box info exists.
        httpParams.put("appver", VersionUtil.getVersionCode(MainApplication.getInstance()));
        if (MainApplication.getInstance().boxInfo != null) {
            httpParams.put("boxver", MainApplication.getInstance().boxInfo.strVersion);
        }
        httpParams.put("content", "客户端异常崩溃");
        httpParams.put("email", userModel != null ? userModel.email : "");
        httpParams.put("osver", "Android " + SystemUtil.getSystemVersion());
        httpParams.put("phonebrand", SystemUtil.getDeviceBrand());
        httpParams.put("phonemodel", SystemUtil.getSystemModel());
        httpParams.put("region", userModel != null ? userModel.region : "");
        httpParams.put("username", userModel != null ? userModel.name : "");
        if (fileZip != null) {
            httpParams.put("file", fileZip);
        }
        helper.post(Constants.logcat_upload, httpParams, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                String res = response.body();
                Gson gson = new Gson();
                UpdateModel updateModel = gson.fromJson(res, UpdateModel.class);
                // On code 0 data is cast to String, so it must hold the log URL. Any other code is
                // taken as an upload error: the feedback is posted with an empty logUrl.
                if (updateModel.getCode() == 0) {
                    //删除文件
                    delFile(fileZip);
                    // The completion starts the feedback post before the Logging directory is
                    // deleted.
                    complete.complete((String)updateModel.getData());
                    // The whole Logging directory is removed recursively, and only after a
                    // successful upload; a failed upload keeps the logs and drops only the zip.
                    deleteFile(ContextHolder.getContext().getFilesDir() + "/Logging");
                } else {
                    delFile(fileZip);
                    complete.complete("");
                }
            }

            // A failed upload still lets the feedback go out, with an empty logUrl.
            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                delFile(fileZip);
                complete.complete("");
            }
        });
    }

    //删除日志
    public void delFile(File filePath) {
        // Null-safe and silent: any exception while deleting is ignored.
        if (null == filePath) {
            return;
        }
        try {
            if (filePath.exists())
                filePath.delete();
        } catch (Exception ignored) {
        }
    }

    /**
     * Receives the uploaded log URL, or an empty string when the upload did not succeed.
     */
    public interface UploadComplete {
       void complete(String logUrl);
    }

    private File createZipFile() {
        // The archive name comes from the current time; the time part uses hyphens, so the name
        // has no colons.
        String name = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date(
                System.currentTimeMillis()));
        String rootDir = ContextHolder.getContext().getFilesDir() + "/Logging";
        String rootFilePath = rootDir + "/";
        String zipFileName = name + "_AD20Log.zip";
        // Directory of the BLE command logger; its entries are added as they are, with no
        // filtering.
        String path = BleConnector.getLogger().getLogFileDir();
        try {
            File rootFile = new File(rootDir);
            if (!rootFile.exists()) {
                rootFile.mkdirs();
            }
            ArrayList<File> rootPaths = new ArrayList<File>();
            if (!TextUtils.isEmpty(rootFilePath)) {
                File file1 = new File(rootFilePath);
                if (file1.exists()) {
                    File[] files = new File(rootFilePath).listFiles();
                    if (files != null && files.length > 0) {
                        for (File file : files) {
                            if (file.isFile()) {
                                // Leftover zip archives in Logging are deleted rather than zipped,
                                // so a new archive never contains an old one.
                                if (!file.getAbsolutePath().endsWith(".zip")) {
                                    rootPaths.add(file);
                                } else {
                                    BleCmdLogger.getInstance().writeLog("APPLog", "日志文件 zip = 》" + file.getAbsolutePath());
                                    file.delete();
                                }

                            } else {
                                // getFile flattens subdirectories by one level.
                                rootPaths.addAll(getFile(file));
                            }
                        }

                    }
                }

            }
            ArrayList<File> paths = new ArrayList<>();
            if (!TextUtils.isEmpty(path) && new File(path).exists()) {

                File[] file = new File(path).listFiles();
                if (file != null && file.length > 0) {
                    for (File f : file) {
                        paths.add(f);
                    }
                }
            }
            if (rootPaths.size() > 0) {
                paths.addAll(rootPaths);
            }
            // With no files from either source there is nothing to zip, and the method returns
            // null.
            if (paths.size() <= 0) {
                BleCmdLogger.getInstance().writeLog("APPLog", "日志文件Path = 》为空");
                return null;
            }
            for (File file : paths) {
                BleCmdLogger.getInstance().writeLog("APPLog", "日志文件Path = 》" + file.getAbsolutePath());
            }
            // The archive is written inside the Logging directory it was collected from, which is
            // why the zip filter above matters on the next call.
            ZipUtil.zipFile(paths, rootFilePath + zipFileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If zipping threw and left no archive, an empty file is created so the caller still gets
        // a file; null comes back only if that creation fails.
        File file = new File(rootFilePath, zipFileName);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return file;
    }

    /**
     * A plain file is kept unless it is a zip, which is deleted instead. For a directory, its
     * direct child files are kept, zips included, and nested directories are skipped.
     */
    private ArrayList<File> getFile(File file) {
        ArrayList<File> files = new ArrayList<>();
        if (file != null) {
            if (file.isFile()) {
                if (!file.getAbsolutePath().endsWith(".zip"))
                    files.add(file);
                else file.delete();
            } else {
                File files_[] = file.listFiles();
                for (File file_ : files_) {
                    if (file_ != null && file_.isFile()) {
                        files.add(file_);
                    }
                }
            }
        }
        return files;
    }

    @Override
    public void Init(CallbackContext callbackContext) {

    }

    /**
     * Deletes depth-first, removing children before their directory, since File.delete cannot
     * remove a directory that is not empty.
     */
    public void deleteFile(String path) {
        //根据地址创建文件
        File file = new File(path);
        //判断是否为文件
        if (file.isFile()) {
            //是文件则直接删除
            file.delete();

        } else {
            //否则遍历所有子目录
            String[] fileList = file.list();
            for (String filePath : fileList) {
                //递归调用删除方法
                deleteFile(file.getAbsoluteFile() + "/" + filePath);
            }
            //删除原目录
            file.delete();
        }
    }
}
