/*
 * Posts records to RankingMessage's three boards on the web API and reads each back with the
 * matching top query. ranking wraps a func and its data into one request, and listed scans a board
 * for a user. AddPerforman uploads a speed time only if it is above 2 and at most 20; any other
 * value comes back as the request itself.
 */
package com.draronex.ad10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * RankingMessage's three boards on the web API stand-in, and AddPerforman's speed window.
 */
public class RankingMessageTest extends ServerCase {

    private JSONObject ranking(String func, JSONObject data) throws Exception {
        return first("RankingMessage", new JSONObject().put("func", func).put("data", data).toString());
    }

    /**
     * Walks the whole board, so a user is reported missing only after every entry has been
     * checked.
     */
    private boolean listed(String top, String user) throws Exception {
        JSONArray board = ranking(top, null).getJSONArray("data");
        for (int i = 0; i < board.length(); i++) {
            if (user.equals(board.getJSONObject(i).optString("user"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void recordsGoOnTheirBoards() throws Exception {
        // A fresh user keeps this test's entries apart from those of any earlier run.
        String user = unique("r");
        assertEquals(0, ranking("AddRecordsFuel", new JSONObject().put("user", user).put("avgfuel", 0.01)).getInt("code"));
        assertTrue(listed("getTop", user));
        assertEquals(0, ranking("Addfault", new JSONObject().put("user", user).put("count", 1e6)).getInt("code"));
        assertTrue(listed("faultgetTop", user));
        JSONObject posted = ranking("AddPerforman", new JSONObject().put("user", user).put("speedt", 2.01));
        // A time of 2.01, just above the lower bound, ranks first on the performance board.
        assertEquals(1, posted.getJSONObject("data").getInt("rank"));
        assertTrue(listed("performanTop", user));
    }

    @Test
    public void onlySpeedTimesAbove2UpTo20AreUploaded() throws Exception {
        // 2.0 sits on the excluded lower bound, 20.5 is above the top and null is no time at all,
        // so each comes back without a code and stays off the board.
        for (Double speedt : new Double[]{2.0, 20.5, null}) {
            String user = unique("s");
            JSONObject echo = ranking("AddPerforman", new JSONObject().put("user", user).put("speedt", speedt));
            assertEquals(user, echo.getString("user"));
            assertFalse(echo.has("code"));
            assertFalse(listed("performanTop", user));
        }
        // 20 is the upper bound and is included, so it is posted and comes back unchanged.
        JSONObject posted = ranking("AddPerforman", new JSONObject().put("user", unique("s")).put("speedt", 20));
        assertEquals(0, posted.getInt("code"));
        assertEquals(20, posted.getJSONObject("data").getDouble("speedt"), 0);
    }
}
