/*
 * Checks ActivityMessage. Func 01 sets the activity's requested orientation to the data value, and
 * for 0 or 1 it also sets MainApplication.IsLandscape and the web view's system UI flags. Func 02
 * exits the process, which a security manager here catches. turn sends 01, and ui reads the flags
 * it left.
 */
package com.draronex.ad10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;

import java.security.Permission;

/**
 * ActivityMessage 01 turns the page host, 02 ends the process.
 */
public class ActivityMessageTest extends AppTest {

    private JSONObject turn(int to) throws Exception {
        // The JSON is built by hand so that data is a bare number.
        return first("ActivityMessage", "{\"func\":\"01\",\"data\":" + to + "}");
    }

    private int ui() {
        return activity.appView.getView().getSystemUiVisibility();
    }

    @Test
    public void thePageTurnsTheScreen() throws Exception {
        // 0 is landscape: IsLandscape becomes true and the view gets flags 4871. 1 is portrait and
        // clears the flags to 0. 2 only sets the orientation.
        assertEquals(0, turn(0).getInt("code"));
        assertEquals(0, activity.getRequestedOrientation());
        assertTrue(MainApplication.IsLandscape);
        assertEquals(4871, ui());
        assertEquals(0, turn(1).getInt("code"));
        assertEquals(1, activity.getRequestedOrientation());
        assertFalse(MainApplication.IsLandscape);
        assertEquals(0, ui());
        assertEquals(0, turn(2).getInt("code"));
        assertEquals(2, activity.getRequestedOrientation());
    }

    @Test
    public void theRequestedOrientationAgainOrAnUnknownOneChangesNothing() throws Exception {
        // The orientation is already 0 with IsLandscape false. Asking for 0 again still answers
        // code 0, but the flag and the UI flags are left alone, so a matching orientation skips
        // the update.
        activity.setRequestedOrientation(0);
        MainApplication.IsLandscape = false;
        assertEquals(0, turn(0).getInt("code"));
        assertFalse(MainApplication.IsLandscape);
        assertEquals(0, ui());
        // 7 is not an orientation the handler acts on, so the requested orientation stays 0.
        assertEquals(0, turn(7).getInt("code"));
        assertEquals(0, activity.getRequestedOrientation());
        // Without data the request can't be handled, and it answers code 1 with the analysis-error
        // text.
        JSONObject noData = first("ActivityMessage", "{\"func\":\"01\"}");
        assertEquals(1, noData.getInt("code"));
        assertEquals(activity.getString(R.string.text_analysis_error), noData.getString("msg"));
    }

    /**
     * 02 calls System.exit(0): a security manager that refuses the exit keeps the JVM alive and
     * records the status asked for.
     */
    @Test
    public void exitEndsTheProcessWithStatus0() throws Exception {
        // Saved so that the finally block can restore it for later tests.
        SecurityManager before = System.getSecurityManager();
        int[] status = {-1};
        System.setSecurityManager(new SecurityManager() {
            // Every other permission check passes, so only the exit is refused.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int s) {
                status[0] = s;
                throw new SecurityException("exit");
            }
        });
        try {
            call("ActivityMessage", "{\"func\":\"02\"}");
            // Reached only if 02 returned without calling System.exit.
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals(0, status[0]);
        } finally {
            System.setSecurityManager(before);
        }
    }
}
