/*
 * Checks each UserMessage func from sign-up to phone binding. newUser registers and signs in a
 * fresh account, and issuedCode reads back the code the server sent by mail or SMS. The signed-in
 * user lives in MainApplication, so the checks also read it there. The third test maps each server
 * error to the string resource the call answers with.
 */
package com.draronex.ad10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONObject;
import org.junit.Test;

/**
 * UserMessage 01-11 against the web API stand-in, and how its error numbers become messages.
 */
public class UserMessageTest extends ServerCase {

    private JSONObject user(String func, String data) throws Exception {
        // data is spliced in raw, so callers pass quoted strings, numbers or objects as JSON text.
        return first("UserMessage", "{\"func\":\"" + func + "\",\"data\":" + data + "}");
    }

    @Test
    public void registerSignInKeepAndClearTheUserThenSignInByPhone() throws Exception {
        String email = newUser().getJSONObject("data").getString("email");
        assertEquals(email, MainApplication.getInstance().user.email);
        // 06 reads the kept user, and newAccount is 1 only on its first read after sign-up.
        JSONObject cached = user("06", "0");
        assertEquals(email, cached.getJSONObject("data").getString("email"));
        assertEquals(1, cached.getJSONObject("data").getInt("newAccount"));
        assertEquals(0, user("06", "0").getJSONObject("data").getInt("newAccount"));

        Location at = new Location(LocationManager.GPS_PROVIDER);
        at.setLatitude(48.1);
        at.setLongitude(11.5);
        at.setTime(System.currentTimeMillis());
        // 08 answers from the last known GPS fix, so one is planted first.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, at);
        assertEquals(11.5, user("08", "0").getJSONObject("data").getDouble("lo"), 1e-9);

        // 07 signs out: afterwards 06 has no data and the kept user is null.
        assertEquals(0, user("07", "0").getInt("code"));
        assertFalse(user("06", "0").has("data"));
        assertNull(MainApplication.getInstance().user);

        // 11 digits cut from a unique string keep each run's phone number new.
        String phone = unique("1").substring(0, 11);
        JSONObject sent = user("09", "{\"phone\":\"" + phone + "\"}");
        assertEquals("0", sent.getString("msg"));
        // loginType 1 signs in with the SMS code that 09 issued.
        JSONObject byPhone = user("10", "{\"phone\":\"" + phone + "\",\"loginType\":1,\"checkCode\":\"" + issuedCode("SMS to " + phone) + "\"}");
        assertEquals(phone, byPhone.getJSONObject("data").getString("phone"));
        assertEquals(phone, user("06", "0").getJSONObject("data").getString("phone"));

        String other = unique("7").substring(0, 11);
        // 11 binds a second phone to the email account when given its password, and the kept user
        // takes that phone.
        JSONObject bound = user("11", "{\"phone\":\"" + other + "\",\"name\":\"" + email + "\",\"pwd\":\"secret\"}");
        assertEquals(email, bound.getJSONObject("data").getString("email"));
        assertEquals(other, MainApplication.getInstance().user.phone);
    }

    @Test
    public void passwordResetNeedsTheMailedCode() throws Exception {
        String email = newUser().getJSONObject("data").getString("email");
        // 03 mails a code to an existing address, 04 checks it, 05 sets the new password and 01
        // shows that the new password works.
        assertEquals(0, user("03", "\"" + email + "\"").getInt("code"));
        assertEquals(0, user("04", "{\"email\":\"" + email + "\",\"code\":\"" + issuedCode("mail to " + email) + "\"}").getInt("code"));
        assertEquals(0, user("05", "{\"email\":\"" + email + "\",\"pwd\":\"newsecret\"}").getInt("code"));
        assertEquals(0, user("01", "{\"name\":\"" + email + "\",\"pwd\":\"newsecret\"}").getInt("code"));
    }

    @Test
    public void serverErrorNumbersBecomeTheMessagesOfEachCall() throws Exception {
        String email = newUser().getJSONObject("data").getString("email");
        String nobody = unique("n") + "@test.example";
        // Each call maps its server error to its own string: an unknown address and a wrong
        // password on 01 differ, and the wrong password answers code 1.
        assertEquals(activity.getString(R.string.text_login_error_1), user("01", "{\"name\":\"" + nobody + "\",\"pwd\":\"secret\"}").getString("msg"));
        JSONObject wrong = user("01", "{\"name\":\"" + email + "\",\"pwd\":\"wrong\"}");
        assertEquals(1, wrong.getInt("code"));
        assertEquals(activity.getString(R.string.text_login_error_2), wrong.getString("msg"));
        assertEquals(activity.getString(R.string.text_reg_error_1),
                user("02", "{\"name\":\"B\",\"email\":\"" + email + "\",\"pwd\":\"x\",\"region\":\"DE\"}").getString("msg"));
        assertEquals(activity.getString(R.string.text_ifexistEmail_error_1), user("03", "\"" + nobody + "\"").getString("msg"));
        assertEquals(activity.getString(R.string.text_verifyEmail_error_2),
                user("04", "{\"email\":\"" + email + "\",\"code\":\"000000x\"}").getString("msg"));
        assertEquals(activity.getString(R.string.text_resetPsw_error_2), user("05", "{\"email\":\"" + email + "\",\"pwd\":\"p\"}").getString("msg"));
        // 10 passes the server's own text through unmapped.
        assertEquals("wrong check code", user("10", "{\"phone\":\"19900000000\",\"loginType\":1,\"checkCode\":\"x\"}").getString("msg"));
    }
}
