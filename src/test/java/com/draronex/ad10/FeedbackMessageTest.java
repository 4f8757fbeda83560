/*
 * Runs a feedback thread through FeedbackMessage against the local server. submit sends the
 * content along with a zip of the app's logs, get lists a user's threads, reply and getreply add
 * and read replies, and resolve sets status 1. A log line written just before submit must turn up
 * in the zip the server links to, so the upload carries current logs.
 */
package com.draronex.ad10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peldatix.obdbluetooth.BleCmdLogger;

import org.json.JSONObject;
import org.junit.Test;

import java.net.URL;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A feedback thread on the web API stand-in, its first post carrying the zipped logs.
 */
public class FeedbackMessageTest extends ServerCase {

    private JSONObject feedback(String func, Object data) throws Exception {
        return first("FeedbackMessage", new JSONObject().put("func", func).put("data", data).toString());
    }

    @Test
    public void submitWithLogsThenListReplyReadAndResolve() throws Exception {
        String userid = unique("f");
        BleCmdLogger.getInstance().writeLog("APPLog", "line for the feedback test");
        JSONObject thread = feedback("submit", new JSONObject().put("userid", userid).put("content", "no data")).getJSONObject("data");
        boolean logged = false;
        // Reads every entry of the zip behind logUrl; one entry holding the line is enough.
        try (ZipInputStream zip = new ZipInputStream(new URL(thread.getString("logUrl")).openStream())) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                logged |= new String(zip.readAllBytes()).contains("line for the feedback test");
            }
        }
        assertTrue(logged);
        String pid = thread.getString("pid");
        // get for this userid must list the new thread first.
        assertEquals(pid, feedback("get", userid).getJSONArray("data").getJSONObject(0).getString("pid"));

        JSONObject reply = new JSONObject().put("pid", pid).put("content", "still none").put("uncheck", true);
        // reply answers the thread with its single reply. getreply returns that reply without a
        // logUrl, so only the first post carries logs.
        assertEquals(1, feedback("reply", reply).getJSONObject("data").getJSONArray("replies").length());
        JSONObject replies = feedback("getreply", pid);
        assertEquals("still none", replies.getJSONArray("data").getJSONObject(0).getString("content"));
        assertFalse(replies.getJSONArray("data").getJSONObject(0).has("logUrl"));
        // resolve answers the thread with status 1.
        assertEquals(1, feedback("resolve", pid).getJSONObject("data").getInt("status"));
    }

    @Test
    public void submitOrReplyWithoutDataAnswers500Once() throws Exception {
        // Without data, both funcs must give exactly one result, with code 500, and nothing more.
        for (String func : new String[]{"submit", "reply"}) {
            List<JSONObject> r = call("FeedbackMessage", "{\"func\":\"" + func + "\"}");
            assertEquals(1, r.size());
            assertEquals(500, r.get(0).getInt("code"));
        }
    }
}
