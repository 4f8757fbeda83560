package com.lzy.okgo.request;

/**
 * Stand-in for OkGo's GetRequest: an HTTP GET.
 */
public class GetRequest<T> extends BaseRequest<T, GetRequest<T>> {
    public GetRequest(String url) {
        super(url, "GET");
    }
}
