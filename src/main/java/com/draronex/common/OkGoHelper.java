/*
 * Sends JSON, form or bodiless HTTP requests through OkGo, building a new OkHttpClient for each
 * call. Every client trusts the platform's default certificate store, uses 60-second read, write
 * and connect timeouts and never uses a proxy. All requests skip OkGo's cache and are tagged with
 * this helper instance. One post overload runs synchronously and hands back the raw response; the
 * others are asynchronous and report to the given StringCallback.
 */
package com.draronex.common;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.HttpParams;

import java.io.IOException;
import java.net.Proxy;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONObject;

public class OkGoHelper {

    /**
     * Each timeout is given in seconds when the client is built.
     */
    public static final int READ_TIMEOUT = 60;
    public static final int WRITE_TIMEOUT = 60;
    public static final int CONNECT_TIMEOUT = 60;

    public OkGoHelper() {
    }

    /**
     * Blocks the calling thread until the response arrives, so it cannot run on Android's main
     * thread; an IOException is printed and turned into a null return, which callers must check.
     */
    public Response post(String url, String json) {
        OkHttpClient client = this.newClient(url);

        try {
            return OkGo.post(url).client(client).upJson(json).tag(this).cacheMode(CacheMode.NO_CACHE).execute();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void post(String url, JSONObject jsonObject, StringCallback callback) {
        // Serialises the JSON object and defers to the string overload, so both forms send the
        // same body.
        this.post(url, jsonObject.toString(), callback);
    }

    public void post(String url, String json, StringCallback callback) {
        OkHttpClient client = this.newClient(url);
        OkGo.post(url).client(client).upJson(json).tag(this).cacheMode(CacheMode.NO_CACHE).execute(callback);
    }

    public void put(String url, JSONObject jsonObject, StringCallback callback) {
        this.put(url, jsonObject.toString(), callback);
    }

    public void put(String url, String json, StringCallback callback) {
        OkHttpClient client = this.newClient(url);
        OkGo.put(url).client(client).upJson(json).tag(this).cacheMode(CacheMode.NO_CACHE).execute(callback);
    }

    public void delete(String url, StringCallback callback) {
        OkHttpClient client = this.newClient(url);
        OkGo.delete(url).client(client).tag(this).cacheMode(CacheMode.NO_CACHE).execute(callback);
    }

    public void post(String url, HttpParams params, StringCallback callback) {
        OkHttpClient client = this.newClient(url);
        // Sends the params as a form body rather than JSON.
        OkGo.post(url).client(client).params(params).tag(this).cacheMode(CacheMode.NO_CACHE).execute(callback);
    }

    public void get(String url, StringCallback callback) {
        OkHttpClient client = this.newClient(url);
        OkGo.get(url).client(client).tag(this).cacheMode(CacheMode.NO_CACHE).execute(callback);
    }

    /**
     * The url is not used; each call gets a fresh client with the same settings.
     */
    private OkHttpClient newClient(String url) {
        X509TrustManager trustManager = this.getX509TrustManager();
        SSLSocketFactoryCompat socketFactory = new SSLSocketFactoryCompat(trustManager);
        // Proxy.NO_PROXY makes every request connect directly, ignoring any system proxy.
        return (new OkHttpClient.Builder()).sslSocketFactory(socketFactory, trustManager)
                .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS).connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS).writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS).proxy(Proxy.NO_PROXY).build();
    }

    public X509TrustManager getX509TrustManager() {
        // Use the platform's default trust store
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trust anchors.
            factory.init((KeyStore) null);
            // Returns the first X509 manager found, which is then used both by the socket factory
            // and for OkHttp's certificate checks.
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    return (X509TrustManager) trustManager;
                }
            }
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        // Reached if no X509 manager exists or if the factory failed, since the exception is only
        // printed first.
        throw new IllegalStateException("No default X509TrustManager");
    }
}
