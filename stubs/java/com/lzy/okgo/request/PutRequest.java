package com.lzy.okgo.request;

/**
 * Stand-in for OkGo's PutRequest: an HTTP PUT.
 */
public class PutRequest<T> extends BodyRequest<T, PutRequest<T>> {
    public PutRequest(String url) {
        super(url, "PUT");
    }
}
