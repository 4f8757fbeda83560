/*
 * Builds PolicyDetailActivity with title and url extras through Robolectric, then checks its
 * title, WebView, back button and privacy notice. The notice is an OnSureDialog controlled by the
 * isShowPolicy preference: a privacy policy page shows it while the flag is set. Confirming the
 * notice clears the flag, so a reopened page shows none. notices counts only these dialogs, over
 * everything shown during the test.
 */
package com.draronex.ad10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.draronex.Dialog.OnSureDialog;
import com.draronex.utils.SharedPreferencesHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The policy page shows the page of its extras under its title, goes back, and gives the
 * privacy policy's notice once.
 */
public class PolicyPageTest extends AppTest {

    private static final String AGREEMENT = "file:///android_asset/html/yonghuxieyi_en.html";

    /**
     * setup takes the activity through create, start and resume, so its views and any notice exist
     * by the time this returns.
     */
    private ActivityController<PolicyDetailActivity> open(String title, String url) {
        Intent intent = new Intent(activity, PolicyDetailActivity.class).putExtra("title", title).putExtra("url", url);
        return Robolectric.buildActivity(PolicyDetailActivity.class, intent).setup();
    }

    /**
     * The notices shown so far (Cordova's own page-load error dialog may show meanwhile).
     */
    private static List<Dialog> notices() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof OnSureDialog).collect(Collectors.toList());
    }

    @Test
    public void showsThePageUnderItsTitleAndBackCloses() {
        PolicyDetailActivity page = open("User Agreement", AGREEMENT).get();
        assertEquals("User Agreement", ((TextView) page.findViewById(R.id.lab_title)).getText().toString());
        assertEquals(AGREEMENT, shadowOf((WebView) page.findViewById(R.id.id_web)).getLastLoadedUrl());
        assertTrue(notices().isEmpty());
        // Reading with a default of true gives true, so opening a page other than the privacy
        // policy leaves the flag set or absent.
        assertTrue((boolean) SharedPreferencesHelper.getInstance().get("isShowPolicy", true));
        page.findViewById(R.id.iv_back).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void thePrivacyPolicyGivesItsNoticeOnce() {
        // Sets the flag so that the notice is due, whatever earlier tests left behind.
        SharedPreferencesHelper.getInstance().put("isShowPolicy", true);
        ActivityController<PolicyDetailActivity> first = open("Privacy Policy", PrivacyPolicyDlg.POLICYURL);
        Dialog notice = notices().get(0);
        assertTrue(notice.isShowing());
        assertEquals("5.3 注销账号的内容说明有更新", ((TextView) notice.findViewById(R.id.tv_content)).getText().toString());
        // Confirming closes the notice and, as the reopen below shows, keeps it from coming back.
        notice.findViewById(R.id.tv_sure).performClick();
        assertFalse(notice.isShowing());
        first.pause().stop().destroy();
        // The count stays at 1: the shown-dialog list keeps the first notice, and the reopened
        // page adds none.
        open("Privacy Policy", PrivacyPolicyDlg.POLICYURL);
        assertEquals(1, notices().size());
        // A notice still showing goes with its page.
        SharedPreferencesHelper.getInstance().put("isShowPolicy", true);
        // With the flag set again, a new notice appears at index 1, and it closes when its page is
        // destroyed without being confirmed.
        ActivityController<PolicyDetailActivity> again = open("Privacy Policy", PrivacyPolicyDlg.POLICYURL);
        Dialog second = notices().get(1);
        assertTrue(second.isShowing());
        again.pause().stop().destroy();
        assertFalse(second.isShowing());
    }
}
