/*
 * Runs HTTP requests off the calling thread and hands the results back through a Handler. Each
 * public request method submits a task to a single-thread executor, so requests run one at a time
 * in the order they were submitted. Each task builds the URL, putting params in the query for GET
 * and writing them as a form-encoded body for other methods. It then reads the response and posts
 * either onSuccess or onFailure through mHandler. downloadFile follows the same route but streams
 * the body into a file and posts progress percentages before the final result. The stream helpers
 * read a response to the end and close it, and isNetWorkConnected is a separate synchronous check.
 */
package com.draronex.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.draronex.utils.LogUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Every member is static, so the executor and handler are shared by all callers in the process.
 */
public class HttpUtils {

    /**
     * Unbounded. Together with a single worker thread, one request runs and the others wait in order.
     */
    private static BlockingQueue<Runnable> mQueue = new LinkedBlockingQueue<>();
    /**
     * The queue never fills, so CallerRunsPolicy never runs a request on the calling thread.
     */
    private static ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.HOURS, mQueue, new ThreadPoolExecutor.CallerRunsPolicy());

    /**
     * new Handler() binds to the Looper of the thread that first loads this class. Every callback
     * posted below runs on that thread, in the order it was posted. Loading the class on a thread
     * with no Looper throws.
     */
    private static Handler mHandler = new Handler();


    /**
     * Downloads url into the directory path, naming the file after the last segment of the URL's
     * path. It returns at once, and progress, success and error all arrive through result on
     * mHandler's thread. result may be null to ignore them. FileOutputStream replaces any existing
     * file with the same name.
     */
    public static void downloadFile(String url, String path, IDownloadResult result) {
        mExecutor.execute(() -> {
            try {
                URL url1 = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) url1.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Charset", "UTF-8");
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                conn.setUseCaches(false);

                // The content length is the divisor for every progress value computed in the loop
                // below.
                final int fileLength = conn.getContentLength();
                final String fileName = conn.getURL().getFile();
                // Keeps the text after the last separator, e.g. a URL path of "/files/app.apk"
                // gives "app.apk". getFile includes any query string, so a query stays in the
                // name.
                final String name = fileName.substring(fileName.lastIndexOf(File.separatorChar) + 1);

                System.out.println("file length---->" + fileLength);

                // The body is read from conn's own response, with its GET method and timeouts.
                BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());

                // Joins the caller's directory and the derived name, e.g. path "/sdcard/dl" and
                // name "app.apk" give "/sdcard/dl/app.apk".
                String targetPath = path + File.separatorChar + name;
                //创建文件
                File file = new File(targetPath);
                //判断目标文件所在的目录是否存在
                if (!file.getParentFile().exists()) {
                    //如果目标文件所在的目录不存在，则创建父目录
                    file.getParentFile().mkdirs();
                }

                OutputStream os = new FileOutputStream(file);
                // 定义缓冲区
                byte[] buf = new byte[1024];
                int len = -1;
                int count = 0;
                // Copies up to 1 KB per pass. len can be smaller than the buffer, so only the
                // first len bytes are written and counted.
                while ((len = bis.read(buf)) != -1) {
                    count += len;
                    os.write(buf, 0, len);

                    // The float cast keeps the fraction before scaling, e.g. count 512 of
                    // fileLength 2048 gives 0.25 * 100 = 25. Integer division would stay 0 until
                    // the last byte.
                    int progress = (int) ((float) count / fileLength * 100);
                    String progressStr = progress + "%";
                    // One progress post per chunk. progressStr is a new local on each pass, so
                    // each post carries the value for its own chunk.
                    mHandler.post(() -> {
                        if (result != null) {
                            result.onProgress(progressStr);
                        }
                    });
                }

                bis.close();
                //关闭输出流
                os.close();

                // Posted after both streams are closed, and after every progress post because the
                // Handler runs posts in order, so onSucceed receives a fully written file.
                mHandler.post(() -> {
                    if (result != null) {
                        result.onSucceed(file);
                    }
                });
            } catch (MalformedURLException e) {
                // A malformed url is logged through LogUtil as well as printed, then reported like
                // any other failure.
                LogUtil.d("", Log.getStackTraceString(e));
                e.printStackTrace();

                mHandler.post(() -> {
                    if (result != null) {
                        result.onError(e);
                    }
                });
            } catch (IOException e) {
                // Connect, timeout, read and file-write failures land here, and the exception
                // reaches result.onError on mHandler's thread.
                e.printStackTrace();

                mHandler.post(() -> {
                    if (result != null) {
                        result.onError(e);
                    }
                });
            }
        });

    }

    /**
     * The result arrives only through callback. The return value is always null. Status 200 calls
     * onSuccess. Any other status calls onFailure with that code, and an exception calls it with
     * code 0.
     */
    public static String doHttpRequest(final String method, final String url, final Map<String, String> params, final StringCallback callback) {
        // Everything inside this task runs on the executor thread; only the posted callbacks run
        // on mHandler's thread.
        mExecutor.execute(() -> {
            InputStream is = null;
            HttpURLConnection conn = null;
            OutputStream os = null;
            try {
                // A GET carries params in its query, e.g. "?a=1&b=2", and sends no body.
                URL httpUrl = new URL(params != null && method.equalsIgnoreCase("GET") ? url + "?" + params2String(params) : url);
                conn = (HttpURLConnection) httpUrl.openConnection();
                conn.setDoInput(true);
                // GET sends no body, so output is turned off. Other methods keep output on and
                // write params below.
                if (method.equals("get") || method.equals("GET")) {
                    conn.setDoOutput(false);
                } else {
                    conn.setDoOutput(true);
                }
                conn.setRequestMethod(method);
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                conn.setUseCaches(false);
                // The connection is opened before any body is written. The exchange is completed
                // by getResponseCode below.
                conn.connect();

                // An empty (non-null) map sends an empty body.
                if (params != null && conn.getDoOutput()) {
                    os = conn.getOutputStream();

                    String content = params2String(params);

                    // After URLEncoder the content is plain ASCII, so the default charset used by
                    // getBytes does not change the bytes.
                    os.write(content.getBytes());
                    os.flush();
                }

                // Only exactly 200 counts as success, so a 201 or 204 goes to onFailure with that
                // code.
                int statusCode = conn.getResponseCode();
                if (statusCode == 200) {
                    is = conn.getInputStream();
                    String data = inputStream2String(is);
                    // If reading the body fails, the exception reaches onFailure with code 0.
                    if (data != null && callback != null)
                        postSuccessString(callback, data);
                } else {
                    // A non-200 status reports its own code, e.g. 404 gives onFailure(404, ...),
                    // and the body is not read.
                    if (callback != null)
                        postFailed(callback, statusCode, new Exception("请求数据失败：" + statusCode));
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (callback != null)
                    postFailed(callback, 0, e);
            } finally {
                // The finally block runs for success, failure and exception alike. The response
                // stream is closed by inputStream2String, not here.
                if (conn != null) {
                    conn.disconnect();
                }
                if (os != null)
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
        });
        return null;
    }

    /**
     * Same flow as the String variant, but timeouts are 5 s.
     */
    public static String doHttpRequest(final String method, final String url, final Map<String, String> params, final BitmapCallback callback) {
        mExecutor.execute(() -> {
            InputStream is = null;
            HttpURLConnection conn = null;
            OutputStream os = null;
            try {
                URL httpUrl = new URL(params != null && method.equalsIgnoreCase("GET") ? url + "?" + params2String(params) : url);
                conn = (HttpURLConnection) httpUrl.openConnection();
                conn.setDoInput(true);
                // Output is on for every method except GET, compared ignoring case.
                conn.setDoOutput(!method.equalsIgnoreCase("GET"));
                conn.setRequestMethod(method);
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setUseCaches(false);
                conn.connect();

                if (params != null && conn.getDoOutput()) {
                    os = conn.getOutputStream();

                    String content = params2String(params);

                    os.write(content.getBytes());
                    os.flush();
                }

                int statusCode = conn.getResponseCode();
                if (statusCode == 200) {
                    is = conn.getInputStream();
                    // decodeStream returns null for bytes that are not an image. In that case
                    // onFailure gets code 0.
                    Bitmap data = BitmapFactory.decodeStream(is);
                    if (data != null && callback != null) {
                        postSuccessBitmap(callback, data);
                    } else if (callback != null) {
                        postFailed(callback, 0, new Exception("请求图片失败：" + statusCode));
                    }

                } else {
                    if (callback != null)
                        postFailed(callback, statusCode, new Exception("请求图片失败：" + statusCode));
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (callback != null)
                    postFailed(callback, 0, e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }


                // This variant closes the response stream itself, because decoding does not go
                // through a helper that closes it.
                if (is != null)
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
        });
        return null;
    }

    /**
     * Same flow as the String variant, with 5 s timeouts, but it delivers the raw body bytes. A
     * non-200 status calls onFailure with that code, and an exception calls it with code 0.
     */
    public static String doHttpRequest(final String method, final String url, final Map<String, String> params, final ByteArrayCallback callback) {
        mExecutor.execute(() -> {
            InputStream is = null;
            HttpURLConnection conn = null;
            OutputStream os = null;
            try {
                URL httpUrl = new URL(params != null && method.equalsIgnoreCase("GET") ? url + "?" + params2String(params) : url);
                conn = (HttpURLConnection) httpUrl.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(!method.equalsIgnoreCase("GET"));
                conn.setRequestMethod(method);
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setUseCaches(false);
                conn.connect();

                if (params != null && conn.getDoOutput()) {
                    os = conn.getOutputStream();

                    String content = params2String(params);

                    os.write(content.getBytes());
                    os.flush();
                }

                int statusCode = conn.getResponseCode();
                if (statusCode == 200) {
                    is = conn.getInputStream();
                    // The whole body is held in memory. The helper either returns an array or
                    // throws, so data is never null here.
                    byte[] data = inputStream2ByteArray(is);
                    if (data != null && callback != null)
                        postSuccessByte(callback, data);
                } else {
                    if (callback != null)
                        postFailed(callback, statusCode, new Exception("请求图片失败：" + statusCode));
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (callback != null)
                    postFailed(callback, 0, e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                if (os != null)
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
        });
        return null;
    }

    /**
     * The body is parsed as JSON into clazz. A parse exception is thrown inside the try, so it
     * reaches onFailure with code 0.
     */
    public static <T> void doHttpRequest(final String method, final String url, final Map<String, String> params, final Class<T> clazz, final ObjectCallback callback) {
        // Uses 5 s timeouts like the Bitmap and byte variants and, unlike the other overloads,
        // returns nothing.
        mExecutor.execute(() -> {
            InputStream is = null;
            HttpURLConnection conn = null;
            OutputStream os = null;
            try {
                URL httpUrl = new URL(params != null && method.equalsIgnoreCase("GET") ? url + "?" + params2String(params) : url);
                conn = (HttpURLConnection) httpUrl.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(!method.equalsIgnoreCase("GET"));
                conn.setRequestMethod(method);
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setUseCaches(false);
                conn.connect();

                if (params != null && conn.getDoOutput()) {
                    os = conn.getOutputStream();

                    String content = params2String(params);

                    os.write(content.getBytes());
                    os.flush();
                }

                int statusCode = conn.getResponseCode();
                if (statusCode == 200) {
                    is = conn.getInputStream();
                    String data = inputStream2String(is);
                    if (data != null && callback != null)
                        postSuccessObject(callback, new Gson().fromJson(data, clazz));
                } else {
                    if (callback != null)
                        postFailed(callback, statusCode, new Exception("请求数据失败：" + statusCode));
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (callback != null)
                    postFailed(callback, 0, e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                if (os != null)
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
        });
    }

    /**
     * Each post helper wraps a single callback call in a Runnable on mHandler, moving delivery
     * from the executor thread to the Handler's thread.
     */
    private static void postSuccessString(final StringCallback callback, final String result) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(result);
            }
        });
    }

    /**
     * Accepts the base Callback and casts it back. The only caller passes a BitmapCallback, so the
     * cast holds.
     */
    private static void postSuccessBitmap(final Callback callback, final Bitmap result) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ((BitmapCallback) callback).onSuccess(result);
            }
        });
    }

    /**
     * The only caller passes a ByteArrayCallback, so the cast back holds.
     */
    private static void postSuccessByte(final Callback callback, final byte[] result) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ((ByteArrayCallback) callback).onSuccess(result);
            }
        });
    }

    private static <T> void postSuccessObject(final ObjectCallback callback, final T object) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(object);
            }
        });
    }

    /**
     * Shared by every overload because onFailure is declared on the base Callback. statusCode is
     * the HTTP status, or 0 when an exception or an undecodable image ended the request.
     */
    private static void postFailed(final Callback callback, final int statusCode, final Exception e) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(statusCode, e);
            }
        });
    }

    /**
     * URL-encodes params and joins them in map iteration order, e.g. {a=1, b=x y} gives
     * "a=1&b=x+y". An empty map gives "".
     */
    private static String params2String(Map<String, String> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            sb.append("=");
            sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            sb.append("&");
        }
        // Drops the trailing "&" left by the loop. Math.max keeps the end index at 0 for an empty
        // builder, where length - 1 would be -1.
        return sb.substring(0, Math.max(sb.length() - 1, 0));
    }

    /**
     * Reads is to the end and always closes it. Throws if a read fails. Bytes are decoded
     * with the default charset.
     */
    private static String inputStream2String(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            int temp = -1;
            byte[] bys = new byte[1024];
            while ((temp = is.read(bys)) != -1) {
                baos.write(bys, 0, temp);
            }
            return new String(baos.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads is to the end and closes it. Throws if a read fails.
     */
    public static byte[] inputStream2ByteArray(InputStream is) throws IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {

            int temp = -1;

            byte[] bys = new byte[1024];

            while ((temp = is.read(bys)) != -1) {

                baos.write(bys, 0, temp);

            }

            // The finally block still runs after this return, so is is closed before the caller
            // receives the array.
            return baos.toByteArray();

        } catch (IOException e) {

            e.printStackTrace();

            throw e;

        } finally {

            try {

                // is is closed before baos. If is.close throws, baos.close is skipped, which
                // changes nothing because closing a ByteArrayOutputStream has no effect.
                is.close();

                baos.close();

            } catch (IOException e) {

                e.printStackTrace();

            }

        }

    }


    /**
     * Base of every callback type. All failures share this one signature, which lets postFailed
     * serve every overload.
     */
    public interface Callback {
        void onFailure(int statusCode, Exception e);
    }

    public interface StringCallback extends Callback {
        void onSuccess(String result);
    }

    public interface BitmapCallback extends Callback {
        void onSuccess(Bitmap result);
    }

    public interface ByteArrayCallback extends Callback {
        void onSuccess(byte[] result);
    }

    /**
     * T is fixed by the caller's declaration. The JSON overload passes the callback raw.
     */
    public interface ObjectCallback<T> extends Callback {
        void onSuccess(T object);
    }

    /**
     * Synchronous check that returns false when there is no active network. Otherwise it returns
     * the active network's isAvailable().
     */
    public static boolean isNetWorkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo  nwi = cm.getActiveNetworkInfo();
        if (nwi != null) return nwi.isAvailable();
        return false;
    }
}
