package com.lzy.okgo.request;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.StringCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Stand-in for OkGo's request base: the settings every request takes (each returns the request
 * in its own type R) and the two ways to run it over OkHttp.
 */
@SuppressWarnings("unchecked")
public abstract class BaseRequest<T, R extends BaseRequest> {
    private final String url;
    private final String method;
    private OkHttpClient client = OkGo.DEFAULT_CLIENT;
    private Object tag;

    protected BaseRequest(String url, String method) {
        this.url = url;
        this.method = method;
    }

    public R client(OkHttpClient client) {
        this.client = client;
        return (R) this;
    }

    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    /** No cache is kept here: every mode goes to the network. */
    public R cacheMode(CacheMode cacheMode) {
        return (R) this;
    }

    /** The body to send, null for none. */
    protected RequestBody body() {
        return null;
    }

    private Call newCall() {
        return client.newCall(new Request.Builder().url(url).tag(tag).method(method, body()).build());
    }

    /** Runs the request on this thread and gives OkHttp's answer, to be closed by the caller. */
    public Response execute() throws IOException {
        return newCall().execute();
    }

    /** Runs the request in the background; the callback is called on the main thread. */
    public void execute(final StringCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        newCall().enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> callback.onError(new com.lzy.okgo.model.Response<String>(null, e, call, null)));
            }

            @Override
            public void onResponse(Call call, Response response) {
                String text;
                try {
                    text = response.body().string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                if (response.isSuccessful()) {
                    main.post(() -> callback.onSuccess(new com.lzy.okgo.model.Response<>(text, null, call, response)));
                } else {
                    IOException e = new IOException("HTTP " + response.code() + " " + response.message());
                    main.post(() -> callback.onError(new com.lzy.okgo.model.Response<>(text, e, call, response)));
                }
            }
        });
    }
}
