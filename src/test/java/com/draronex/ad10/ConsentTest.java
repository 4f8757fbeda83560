/*
 * Checks BootPageActivity, the consent screen MainActivity starts. Without earlier consent it
 * shows a dialog: OK saves consent and finishes with RESULT_OK, a first cancel shows a second
 * dialog, and a second cancel finishes both activities. With earlier consent it shows nothing and
 * finishes after a delay of more than 3 s, which destroying the activity cancels. The dialog text
 * holds two links that start PolicyDetailActivity with a title and a URL; the agreement URL
 * depends on the saved language.
 */
package com.draronex.ad10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.draronex.common.ACache;
import com.draronex.utils.SharedUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The consent screen MainActivity starts, its two dialogs and their links.
 */
public class ConsentTest extends AppTest {

    private BootPageActivity boot() {
        // Consent is cleared first. The activity is then built from the intent MainActivity
        // started, so it runs as the app would run it.
        SharedUtils.setAgree(false);
        return Robolectric.buildActivity(BootPageActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    /**
     * The consent dialog showing last (found by its buttons: Cordova's own page-load error dialog
     * may show meanwhile on MainActivity), or null.
     */
    private static Dialog consent() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches from the newest, so the dialog shown last wins.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(R.id.btn_ok) != null) {
                return shown.get(i);
            }
        }
        return null;
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Runs what the click posted on the main looper, such as the next dialog or the finish,
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertClosedWithOk(BootPageActivity boot) {
        assertTrue(SharedUtils.isAgree());
        assertTrue(boot.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(boot).getResultCode());
    }

    @Test
    public void agreeingSavesConsentAndCloses() {
        BootPageActivity boot = boot();
        Dialog dlg = consent();
        assertTrue(dlg.isShowing());
        click(dlg, R.id.btn_ok);
        assertFalse(dlg.isShowing());
        assertClosedWithOk(boot);
    }

    @Test
    public void decliningOnceAsksAgainAndAgreeingThenCloses() {
        BootPageActivity boot = boot();
        Dialog first = consent();
        click(first, R.id.btn_cancel);
        Dialog again = consent();
        assertFalse(first.isShowing());
        // One cancel closes the first dialog and shows a different one. Consent stays false and
        // the screen keeps running.
        assertTrue(again != null && again != first);
        assertFalse(SharedUtils.isAgree());
        assertFalse(boot.isFinishing());
        click(again, R.id.btn_ok);
        assertFalse(again.isShowing());
        assertClosedWithOk(boot);
    }

    @Test
    public void decliningTwiceExitsTheApp() {
        BootPageActivity boot = boot();
        click(consent(), R.id.btn_cancel);
        // The second cancel finishes BootPageActivity and MainActivity without saving consent.
        click(consent(), R.id.btn_cancel);
        assertFalse(SharedUtils.isAgree());
        assertTrue(boot.isFinishing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void agreedBeforeClosesAfterThreeAndAHalfSecondsUnlessDestroyed() throws Exception {
        SharedUtils.setAgree(true);
        // Destroyed at once; the close it had scheduled is due before the second one's and must
        // not run.
        ActivityController<BootPageActivity> gone = Robolectric.buildActivity(BootPageActivity.class).setup();
        gone.pause().stop().destroy();
        // The clock starts before the second instance so that the 3 s check below measures its
        // delay.
        long start = System.currentTimeMillis();
        BootPageActivity boot = Robolectric.buildActivity(BootPageActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertNull(consent());
        // The close follows real time passing, not looper idling, so the test sleeps to 3 s after
        // start and expects no close yet.
        Thread.sleep(Math.max(0, start + 3000 - System.currentTimeMillis()));
        assertFalse(boot.isFinishing());
        // Polls for up to 10 s after start, then idles the looper so anything the close posted
        // runs before the asserts.
        while (!boot.isFinishing() && System.currentTimeMillis() < start + 10000) {
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertClosedWithOk(boot);
        // The destroyed one's close was due first, and was cancelled.
        assertFalse(gone.get().isFinishing());
    }

    private static ClickableSpan[] links(TextView text) {
        Spanned s = (Spanned) text.getText();
        ClickableSpan[] links = s.getSpans(0, s.length(), ClickableSpan.class);
        // Sorting by start position makes index 0 the first link in the text, the agreement.
        Arrays.sort(links, Comparator.comparingInt(s::getSpanStart));
        return links;
    }

    @Test
    public void theTwoLinksOpenThePolicyPages() {
        // With the saved language CN, the agreement link opens the _cn asset page. The policy link
        // opens PrivacyPolicyDlg.POLICYURL, and both link texts are the English ones listed.
        ACache.get(activity).put("key_save_Locale", "CN");
        BootPageActivity boot = boot();
        String[][] want = {{"User Agreement", "file:///android_asset/html/yonghuxieyi_cn.html"},
                {"Privacy Policy", PrivacyPolicyDlg.POLICYURL}};
        TextView text = consent().findViewById(R.id.lab_content);
        Spanned s = (Spanned) text.getText();
        ClickableSpan[] links = links(text);
        assertEquals(2, links.length);
        for (int i = 0; i < 2; i++) {
            assertEquals(want[i][0], s.subSequence(s.getSpanStart(links[i]), s.getSpanEnd(links[i])).toString());
            // Each click must start PolicyDetailActivity from the boot activity, with the link
            // text as title and the matching URL.
            links[i].onClick(text);
            Intent open = shadowOf(boot).getNextStartedActivity();
            assertEquals(PolicyDetailActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(want[i][0], open.getStringExtra("title"));
            assertEquals(want[i][1], open.getStringExtra("url"));
        }
        // Without a saved language an English system gets the English agreement.
        ACache.get(activity).remove("key_save_Locale");
        BootPageActivity other = Robolectric.buildActivity(BootPageActivity.class).setup().get();
        text = consent().findViewById(R.id.lab_content);
        // Index 0 after sorting is the agreement link.
        links(text)[0].onClick(text);
        assertEquals("file:///android_asset/html/yonghuxieyi_en.html", shadowOf(other).getNextStartedActivity().getStringExtra("url"));
    }
}
