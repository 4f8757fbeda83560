package com.draronex.ad10;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers of the tests of the messages that talk to the web API stand-in: new users, the codes the
 * stand-in prints instead of sending, and waiting on the main looper.
 */
public abstract class ServerCase extends AppTest {

    private static int seq;

    /**
     * A name used by no other test in this JVM.
     */
    protected static String unique(String prefix) {
        return prefix + System.nanoTime() + "x" + (++seq);
    }

    /**
     * Registers a new user (UserMessage 02) and signs in (01); returns 01's result.
     */
    protected JSONObject newUser() throws Exception {
        String email = unique("u") + "@test.example";
        String user = "{\"name\":\"Ann\",\"email\":\"" + email + "\",\"pwd\":\"secret\",\"region\":\"DE\"}";
        assertEquals(0, first("UserMessage", "{\"func\":\"02\",\"data\":" + user + "}").getInt("code"));
        JSONObject r = first("UserMessage", "{\"func\":\"01\",\"data\":{\"name\":\"" + email + "\",\"pwd\":\"secret\"}}");
        assertEquals(r.toString(), 0, r.getInt("code"));
        return r;
    }

    /**
     * The last code the stand-in issued (printed on its log) for a line starting with "to".
     */
    protected static String issuedCode(String to) throws Exception {
        File log = new File(System.getProperty("java.io.tmpdir"), "ad10-api-" + SERVER.replaceAll(".*:", "") + ".log");
        Matcher m = Pattern.compile(Pattern.quote(to) + ": code (\\d{6})").matcher(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
        String code = null;
        while (m.find()) {
            code = m.group(1);
        }
        return code;
    }

    /**
     * What the stand-in answers to a GET of path.
     */
    protected static JSONObject get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
        try {
            return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            c.disconnect();
        }
    }

    /**
     * Connects the adapter afresh (BluetoothMessage disconnect, then 02).
     */
    protected void connect() throws Exception {
        call("BluetoothMessage", "{\"func\":\"disconnect\"}");
        assertEquals(0, first("BluetoothMessage", "{\"func\":\"02\"}").getInt("code"));
    }

    /**
     * Disconnects and points the obdcore stand-in back at the example vehicle.
     */
    protected void disconnect() throws Exception {
        call("BluetoothMessage", "{\"func\":\"disconnect\"}");
        System.setProperty("obdcore.vehicle", new File("stubs/obdcore/vehicle-example.txt").getAbsolutePath());
    }
}
