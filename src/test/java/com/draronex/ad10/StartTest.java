package com.draronex.ad10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The application and the Cordova page host come up, and the page reaches a message.
 */
public class StartTest extends AppTest {

    @Test
    public void appStartsAndThePageReachesAMessage() throws Exception {
        assertSame(activity, MainActivity.getActivity());
        assertSame(activity, MainApplication.activity);
        assertNotNull(MainApplication.helper);
        assertEquals(BootPageActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("V2.4.2 _2024-04-17 20:57:28", first("ConfigMessage", "{\"func\":\"onBuildTypes\"}").getString("data"));
    }

    @Test
    public void thePageStaysUpPastCordovasLoadTimeout() throws Exception {
        // Cordova's load timeout waits 20 s on a thread of its own.
        Thread.sleep(21000);
        PageRun.idle(0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.VISIBLE, activity.appView.getView().getVisibility());
    }
}
