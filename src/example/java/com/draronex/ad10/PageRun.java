package com.draronex.ad10;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the app under Robolectric and plays the page's part: sends each call of the JSON file
 * named by -Dcalls ([{"action": "UserMessage", "args": {"func": "06"}}, ...]) through the plugin
 * that config.xml registers, the way Cordova's bridge does, and prints every result it receives.
 * Each call waits for its first result for at most -Dwait seconds (default 20).
 */
@RunWith(RobolectricTestRunner.class)
public class PageRun {

    @Test
    public void run() throws Exception {
        JSONArray calls = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("calls"))), StandardCharsets.UTF_8));
        long wait = Long.parseLong(System.getProperty("wait", "20")) * 1000;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CordovaPlugin plugin = activity.appView.getPluginManager().getPlugin("MessagePlugin");
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            String action = call.getString("action");
            int[] results = {0};
            CallbackContext cb = new CallbackContext("page" + i, activity.appView) {
                @Override
                public void sendPluginResult(PluginResult result) {
                    results[0]++;
                    System.out.println(action + " " + call.opt("args") + " -> " + result.getMessage());
                }
            };
            System.out.println(">> " + call);
            if (!plugin.execute(action, new JSONArray().put(call.opt("args")).toString(), cb)) {
                System.out.println(action + " -> no such message");
                continue;
            }
            long end = System.currentTimeMillis() + wait;
            while (results[0] == 0 && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
