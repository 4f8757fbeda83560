package com.lzy.okgo.request;

import com.lzy.okgo.model.HttpParams;

import java.io.File;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Stand-in for OkGo's body request base: a JSON text (upJson) or form params (multipart when a
 * file is among them) as the body; with neither the body is empty.
 */
@SuppressWarnings("unchecked")
public abstract class BodyRequest<T, R extends BodyRequest> extends BaseRequest<T, R> {
    private String json;
    private HttpParams params;

    protected BodyRequest(String url, String method) {
        super(url, method);
    }

    public R upJson(String json) {
        this.json = json;
        return (R) this;
    }

    public R params(HttpParams params) {
        this.params = params;
        return (R) this;
    }

    @Override
    protected RequestBody body() {
        if (json != null) {
            return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        }
        if (params == null) {
            return RequestBody.create(null, new byte[0]);
        }
        if (params.fileParams.isEmpty()) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> e : params.urlParams.entrySet()) {
                form.add(e.getKey(), e.getValue());
            }
            return form.build();
        }
        MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> e : params.urlParams.entrySet()) {
            multipart.addFormDataPart(e.getKey(), e.getValue());
        }
        for (Map.Entry<String, File> e : params.fileParams.entrySet()) {
            // OkGo itself guesses a file part's media type from the file name; this stub sends
            // every file as application/octet-stream.
            multipart.addFormDataPart(e.getKey(), e.getValue().getName(),
                    RequestBody.create(MediaType.parse("application/octet-stream"), e.getValue()));
        }
        return multipart.build();
    }
}
