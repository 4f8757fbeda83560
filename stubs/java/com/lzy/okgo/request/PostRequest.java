package com.lzy.okgo.request;

/**
 * Stand-in for OkGo's PostRequest: an HTTP POST.
 */
public class PostRequest<T> extends BodyRequest<T, PostRequest<T>> {
    public PostRequest(String url) {
        super(url, "POST");
    }
}
