/*
 * Runs HttpUtils requests against local HttpServer instances and the SERVER address of AppTest,
 * and checks the results that reach the callbacks. Callbacks record into got through note, which
 * also tracks whether each one ran on the main looper; await then drives the main looper until a
 * result arrives. The server made by serve logs every request into seen and can hold, stall or
 * drop a reply, with the release latch ending those waits. downloadFile is checked for the file it
 * writes, its progress text and its errors.
 */
package com.draronex.ad10;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.draronex.common.HttpUtils;
import com.draronex.common.IDownloadResult;
import com.draronex.model.AppModel;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * HttpUtils: requests against the web API stand-in and a small echo server, callbacks on the
 * main thread; downloadFile as UpgradeHelper uses it.
 */
public class HttpUtilsTest extends AppTest {

    /** What the callbacks received, in order ("ok ..." / "fail CODE"), and whether all came on the main looper. */
    private final List<Object> got = Collections.synchronizedList(new ArrayList<>());
    /**
     * Starts true and can only turn false, so a single callback off the main thread fails the
     * final check.
     */
    private boolean onMain = true;

    private void note(Object o) {
        onMain &= Looper.myLooper() == Looper.getMainLooper();
        got.add(o);
    }

    /**
     * Results only come in while the main looper runs, so polling 200 times at 50 ms allows about
     * ten seconds. Exactly one result must be there; removing it leaves got empty for the next
     * await.
     */
    private Object await() throws Exception {
        for (int i = 0; i < 200 && got.isEmpty(); i++) {
            PageRun.idle(50);
        }
        assertEquals(1, got.size());
        return got.remove(0);
    }

    private final HttpUtils.StringCallback text = new HttpUtils.StringCallback() {
        @Override
        public void onSuccess(String result) {
            note("ok " + result);
        }

        @Override
        public void onFailure(int statusCode, Exception e) {
            note("fail " + statusCode);
        }
    };

    /** What the server of {@link #serve} received ("METHOD URI BODY"); "/hold" waits for release, "/stall" sends a part and waits, "/drop" a part and drops. */
    private final List<String> seen = Collections.synchronizedList(new ArrayList<>());
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    private String serve() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets other requests be handled while a /hold or /stall handler sits
        // waiting.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            // The request line is echoed back as the body, so each reply names the request it
            // answers.
            byte[] out = (x.getRequestMethod() + " " + x.getRequestURI() + " " + new String(x.getRequestBody().readAllBytes())).getBytes();
            seen.add(new String(out));
            try {
                // /hold waits before sending anything, up to ten seconds, until release is counted
                // down.
                if (path.equals("/hold")) release.await(10, TimeUnit.SECONDS);
                // /stall declares one byte more than it writes, so the client keeps waiting for
                // it; a length of 0 makes HttpServer send /drop chunked, with no end marker until
                // the exchange is closed.
                x.sendResponseHeaders(200, path.equals("/stall") ? out.length + 1 : path.equals("/drop") ? 0 : out.length);
                x.getResponseBody().write(out);
                x.getResponseBody().flush();
                // While /stall waits here, the client's read times out.
                if (path.equals("/stall")) release.await(15, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so an interrupt is wrapped in one.
                throw new IOException(e);
            }
            // Throwing instead of closing cuts the connection in the middle of the chunked body.
            if (path.equals("/drop")) throw new IOException("dropped");
            x.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Counting down frees any handler still waiting so its thread ends instead of sitting out
        // its timeout; JUnit builds a new instance, and so a new latch, for each test.
        release.countDown();
        if (server != null) server.stop(0);
    }

    @Test
    public void paramsGoUrlEncodedInTheQueryOfAGetInEveryVariantAndInAPostsBody() throws Exception {
        String url = serve() + "/";
        // The value holds an ampersand, an equals sign and a space, so without encoding it would
        // split into a second parameter b.
        Map<String, String> params = Collections.singletonMap("a", "1&b=x y");
        // Null callbacks are accepted: the request is still sent and its result goes nowhere.
        HttpUtils.doHttpRequest("GET", url, params, (HttpUtils.StringCallback) null);
        HttpUtils.doHttpRequest("GET", url, params, (HttpUtils.BitmapCallback) null);
        HttpUtils.doHttpRequest("GET", url, params, (HttpUtils.ByteArrayCallback) null);
        HttpUtils.doHttpRequest("GET", url, params, AppModel.class, null);
        HttpUtils.doHttpRequest("POST", url, params, (HttpUtils.StringCallback) null);
        for (int i = 0; i < 200 && seen.size() < 5; i++) PageRun.idle(50);
        // Each GET variant carries the encoded pair in the query with an empty body, and the POST
        // sends it as the body instead.
        assertEquals(Arrays.asList("GET /?a=1%26b%3Dx+y ", "GET /?a=1%26b%3Dx+y ", "GET /?a=1%26b%3Dx+y ", "GET /?a=1%26b%3Dx+y ", "POST / a=1%26b%3Dx+y"), seen);
    }

    @Test
    public void aThirdRequestWaitsItsTurnOffTheCallingThread() throws Exception {
        String url = serve();
        HttpUtils.doHttpRequest("GET", url + "/hold", null, text);
        // Waiting until the server has seen /hold makes sure it is the first request in.
        for (int i = 0; i < 100 && seen.isEmpty(); i++) Thread.sleep(50);
        HttpUtils.doHttpRequest("GET", url + "/2", null, text);
        HttpUtils.doHttpRequest("GET", url + "/3", null, text);
        // The release comes from this same thread right after the two calls, which shows those
        // calls returned without waiting.
        release.countDown();
        for (int i = 0; i < 200 && got.size() < 3; i++) PageRun.idle(50);
        // /2 and /3 complete only after /hold, in the order they were made.
        assertEquals(Arrays.asList("ok GET /hold ", "ok GET /2 ", "ok GET /3 "), got);
    }

    @Test
    public void aStalledOrDroppedBodyEndsInFailure() throws Exception {
        String url = serve();
        HttpUtils.downloadFile(url + "/stall", Files.createTempDirectory("dl").toString(), new IDownloadResult() {
            @Override public void onSucceed(File file) { note(file); }
            @Override public void onError(Exception ex) { note(ex); }
            @Override public void onProgress(String progress) { }
        });
        // The missing byte of /stall never comes, so the read ends in a socket timeout passed to
        // onError.
        assertTrue(await() instanceof SocketTimeoutException);
        HttpUtils.doHttpRequest("GET", url + "/drop", null, text);
        // A body cut short counts as a failure with status 0, even though 200 had been sent.
        assertEquals("fail 0", await());
    }

    @Test
    public void requestsReportSuccessStatusOrZeroOnTheMainThread() throws Exception {
        HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        echo.createContext("/", x -> {
            byte[] out = (x.getRequestMethod() + " " + new String(x.getRequestBody().readAllBytes())).getBytes();
            x.sendResponseHeaders(200, out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        echo.start();
        String echoUrl = "http://127.0.0.1:" + echo.getAddress().getPort() + "/";
        try {
            HttpUtils.doHttpRequest("GET", SERVER + "/ad10.txt", null, text);
            assertTrue(((String) await()).contains("\"versionCode\":243"));
            HttpUtils.doHttpRequest("GET", SERVER + "/no/such/file", null, text);
            // A 404 response is reported with its status code.
            assertEquals("fail 404", await());
            Map<String, String> params = new LinkedHashMap<>();
            params.put("a", "1");
            params.put("b", "x y");
            HttpUtils.doHttpRequest("POST", echoUrl, params, text);
            // POST parameters are form-encoded into the body in the map's insertion order, which
            // the LinkedHashMap fixes.
            assertEquals("ok POST a=1&b=x+y", await());
            // an empty map sends an empty body; an unreachable host ends in code 0
            HttpUtils.doHttpRequest("POST", echoUrl, new LinkedHashMap<>(), text);
            assertEquals("ok POST ", await());
            HttpUtils.doHttpRequest("GET", "http://127.0.0.1:1/", null, text);
            assertEquals("fail 0", await());

            HttpUtils.ObjectCallback<AppModel> model = new HttpUtils.ObjectCallback<AppModel>() {
                @Override
                public void onSuccess(AppModel object) {
                    note(object.getVersionCode());
                }

                @Override
                public void onFailure(int statusCode, Exception e) {
                    note("fail " + statusCode);
                }
            };
            HttpUtils.doHttpRequest("GET", SERVER + "/ad10.txt", null, AppModel.class, model);
            assertEquals(243, await());
            HttpUtils.doHttpRequest("POST", echoUrl, params, AppModel.class, model);
            // The echo reply is not JSON, so parsing fails and the failure carries status 0.
            assertEquals("fail 0", await()); // not JSON

            HttpUtils.doHttpRequest("POST", echoUrl, params, new HttpUtils.ByteArrayCallback() {
                @Override
                public void onSuccess(byte[] result) {
                    note(result);
                }

                @Override
                public void onFailure(int statusCode, Exception e) {
                    note("fail " + statusCode);
                }
            });
            // The byte callback gets the raw body unchanged.
            assertArrayEquals("POST a=1&b=x+y".getBytes(), (byte[]) await());
            assertTrue(onMain);
        } finally {
            echo.stop(0);
        }

        assertTrue(HttpUtils.isNetWorkConnected(activity));
        // With no active network the helper reports no connection.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(HttpUtils.isNetWorkConnected(activity));
    }

    @Test
    public void downloadFileSavesUnderTheUrlsNameAndReportsProgress() throws Exception {
        // The target folder new/sub does not exist; the download creates it.
        File dir = new File(Files.createTempDirectory("dl").toFile(), "new/sub");
        List<String> progress = new ArrayList<>();
        IDownloadResult result = new IDownloadResult() {
            @Override
            public void onSucceed(File file) {
                note(file);
            }

            @Override
            public void onError(Exception ex) {
                note(ex);
            }

            @Override
            public void onProgress(String p) {
                progress.add(p);
            }
        };
        HttpUtils.downloadFile(SERVER + "/download/ad10-2.4.3.apk", dir.getPath(), result);
        File apk = (File) await();
        // The saved file takes the last segment of the URL path as its name.
        assertEquals(new File(dir, "ad10-2.4.3.apk"), apk);
        byte[] bytes = Files.readAllBytes(apk.toPath());
        // The first two bytes are the zip signature PK, which an APK file starts with.
        assertEquals("PK", new String(bytes, 0, 2));
        // Progress arrives as percentage text, ending at 100%.
        assertEquals("100%", progress.get(progress.size() - 1));

        HttpUtils.downloadFile("http://127.0.0.1:1/fw.bin", dir.getPath(), result);
        // A refused connection reaches onError as an IOException, and a string that is not a URL
        // as a MalformedURLException.
        assertTrue(await() instanceof java.io.IOException);
        HttpUtils.downloadFile("no url", dir.getPath(), result);
        assertTrue(await() instanceof java.net.MalformedURLException);
        assertTrue(onMain);
    }
}
