package com.draronex.ad10;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Base of the app's tests: the web API stand-in runs on this machine (started once per JVM), the
 * obdcore stand-in answers from a vehicle file (stubs/obdcore/vehicle-example.txt unless a test
 * writes another with {@link #vehicle}), and each test starts the app as PageRun does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final String SERVER = startServer();
    protected MainActivity activity;

    private static String startServer() {
        try {
            int port;
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "stubs/server/ApiServer.java", String.valueOf(port)).redirectErrorStream(true)
                    .redirectOutput(new File(System.getProperty("java.io.tmpdir"), "ad10-api-" + port + ".log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            for (int i = 0; i < 300; i++) {
                try (Socket ignored = new Socket("127.0.0.1", port)) {
                    break;
                } catch (Exception e) {
                    Thread.sleep(100);
                }
            }
            String url = "http://127.0.0.1:" + port;
            System.setProperty("ad10.baseUrl", url);
            System.setProperty("obdcore.vehicle", new File("stubs/obdcore/vehicle-example.txt").getAbsolutePath());
            return url;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Points the obdcore stand-in at a vehicle file holding these lines.
     */
    protected static void vehicle(String... lines) throws Exception {
        File f = File.createTempFile("vehicle", ".txt");
        f.deleteOnExit();
        Files.write(f.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        System.setProperty("obdcore.vehicle", f.getAbsolutePath());
    }

    @Before
    public void startApp() {
        activity = PageRun.start();
    }

    /**
     * Calls the plugin as the page does and returns the results that came within 20 s.
     */
    protected List<JSONObject> call(String action, String args) throws Exception {
        return PageRun.call(activity, action, new JSONObject(args), 20000);
    }

    /**
     * The first result of a call.
     */
    protected JSONObject first(String action, String args) throws Exception {
        List<JSONObject> r = call(action, args);
        if (r.isEmpty()) {
            throw new AssertionError(action + " " + args + " gave no result");
        }
        return r.get(0);
    }

    /**
     * Runs the main looper until cond holds; fails after ms.
     */
    protected static void until(Callable<Boolean> cond, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!cond.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + ms + " ms");
            }
            PageRun.idle(50);
        }
    }
}
