package com.lzy.okgo.model;

import java.io.File;
import java.util.LinkedHashMap;

/**
 * Stand-in for OkGo's HttpParams: form fields and files of a request body. With a file the body
 * is multipart, otherwise a URL-encoded form.
 */
public class HttpParams {
    public final LinkedHashMap<String, String> urlParams = new LinkedHashMap<>();
    public final LinkedHashMap<String, File> fileParams = new LinkedHashMap<>();

    /** A null value is left out (OkHttp takes no null field). */
    public void put(String key, String value) {
        if (value != null) {
            urlParams.put(key, value);
        }
    }

    public void put(String key, int value) {
        urlParams.put(key, String.valueOf(value));
    }

    public void put(String key, File file) {
        fileParams.put(key, file);
    }
}
