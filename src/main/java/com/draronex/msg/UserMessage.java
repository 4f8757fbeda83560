/*
 * Turns account requests from a Cordova call into HTTP posts and reads or writes a locally cached
 * user. execute reads a two-digit "func" code from the first argument, keeps it in funapi and
 * sends it to a helper. Helpers 01–05 and 09–11 put their fields in a map and call post, which
 * adds the saved locale as a lang query parameter, sends the map as a JSON body through OkGoHelper
 * and answers through setResult when the callback runs. The callback checks funapi again to decide
 * what a success or failure means. Codes 06, 07 and 08 answer at once from ACache or TravelMgr,
 * with no request.
 */
package com.draronex.msg;

import android.location.Location;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.draronex.ad10.MainApplication;
import com.draronex.ad10.R;
import com.draronex.common.ACache;
import com.draronex.common.Constants;
import com.draronex.common.OkGoHelper;
import com.draronex.manager.TravelMgr;
import com.draronex.model.BaseModel;
import com.draronex.model.HttpBaseModel;
import com.draronex.model.LocationModel;
import com.draronex.model.User;
import com.draronex.utils.LogUtil;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.json.JSONException;
import org.json.JSONObject;

public class UserMessage extends BaseMessage {
    /**
     * Written by execute and read again inside post's callback when the response arrives, not when
     * the request was sent. It stays empty until the first execute.
     */
    private String funapi = "";

    @Override
    public void Init(CallbackContext callbackContext) {
    }

    @Override
    public void execute(CordovaArgs args) {
        try {
            // Every key read here must exist with the right type, or a JSONException drops to the
            // catch below and the caller gets setResultError. A func value that matches none of
            // the branches sends no reply at all.
            JSONObject arg_object = args.getJSONObject(0);
            funapi = arg_object.getString("func");
            if (funapi.equals("01")) {
                JSONObject object = arg_object.getJSONObject("data");
                String account = object.getString("name");
                String pwd = object.getString("pwd");
                login(account, pwd);
            } else if (funapi.equals("02")) {
                JSONObject object = arg_object.getJSONObject("data");
                register(object);
            } else if (funapi.equals("03")) {
                // For 03 the "data" value is the email string itself, not an object.
                String email = arg_object.getString("data");
                checkEmailExists(email);
            } else if (funapi.equals("04")) {
                JSONObject object = arg_object.getJSONObject("data");
                String email = object.getString("email");
                String code = object.getString("code");
                verifyEmail(email, code);
            } else if (funapi.equals("05")) {
                JSONObject object = arg_object.getJSONObject("data");
                String email = object.getString("email");
                String psw = object.getString("pwd");
                resetPassword(email, psw);
            } else if (funapi.equals("06")) {
                getLocalUser();
            } else if (funapi.equals("07")) {
                clearLocalUser();
            } else if (funapi.equals("08")) {
                getLastLocation();
            } else if (funapi.equals("09")) {
                JSONObject object = arg_object.getJSONObject("data");
                String phone = object.getString("phone");
                sendCheckCode(phone);
            } else if (funapi.equals("10")) {
                /* 手机号登录*/
                JSONObject object = arg_object.getJSONObject("data");
                String phone = object.getString("phone");
                int loginType = object.getInt("loginType");
                String checkCode = object.getString("checkCode");
                loginByPhone(phone, checkCode, loginType);
            } else if (funapi.equals("11")) {
                /* 绑定手机号 */
                JSONObject object = arg_object.getJSONObject("data");
                String phone = object.getString("phone");
                String name = object.getString("name");
                String psw = object.getString("pwd");
                // The "name" field is passed as bindPhone's email argument and is sent under the
                // key email.
                bindPhone(phone, name, psw);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            setResultError();
        }
    }

    /**
     * post 请求
     */
    private void post(Map<String, String> params, String api) {

        // This is skipped when the URL already carries lang=. Otherwise the separator depends on
        // an existing query: a bare endpoint becomes endpoint?lang=<locale>, and one that already
        // has ?x=1 becomes ?x=1&lang=<locale>.
        if (!api.contains("lang=")) {
            String mSaveLocale = ACache.get(activity).getAsString("key_save_Locale");
            if (api.contains("?")) {
                api += "&lang=" + mSaveLocale;
            } else {
                api += "?lang=" + mSaveLocale;
            }
        }

        // Values go into the body with their own types, so the int loginType from
        // loginByPhone stays a JSON number.
        JSONObject postJson = new JSONObject(params);

        // This one object is filled either by the offline branch below or later by the callback,
        // then passed to setResult.
        BaseModel mBase = getBase();

        // The connectivity check comes before any request, so an offline caller gets code 1 and
        // the network message at once.
        if (!isNetWorkAvailable()) {
            mBase.code = 1;
            mBase.msg = getString(R.string.text_network_isenable);
            setResult(mBase);
            return;
        }

        StringCallback callback = new StringCallback() {

            @Override
            public void onSuccess(Response<String> response) {

                Type jsonType = new TypeToken<HttpBaseModel<User>>() {
                }.getType();

                String dataStr = response.body();

                try {
                    JSONObject object2 = new JSONObject(dataStr);
                    // A body code of 0 means success. Any other code takes the failure branch,
                    // which needs a "message" field.
                    if (object2.getInt("code") == 0) {
                        mBase.code = 0;
                        // Only the three login-style codes store a user. The body is parsed again
                        // with Gson into HttpBaseModel<User>, the user is cached as JSON under
                        // "user" (the key that 06 and 07 use), TravelMgr reloads from that cache,
                        // and the application-wide user is set.
                        if (funapi.equals("01")
                                | funapi.equals("10") | funapi.equals("11")) {
                            HttpBaseModel<User> baseModel = new Gson().fromJson(response.body(), jsonType);
                            mBase.data = baseModel.data;

                            ACache.get(context).put("user", new Gson().toJson(mBase.data));
                            TravelMgr.Companion.getIns().findCacheUser(context);
                            MainApplication.getInstance().user = baseModel.data;
                        } else if (funapi.equals("02")) {

                        } else if (funapi.equals("03")) {

                        } else if (funapi.equals("04")) {

                        } else if (funapi.equals("05")) {

                        } else if (funapi.equals("09")) {
                            // A sent verification code reports msg "0". The other success codes
                            // keep the msg that getBase gave them.
                            mBase.msg = "0";
                        }
                    } else {
                        // For 01, 03 and 04 the message is turned into a 1-based index into
                        // localized strings. For example, message "2" under 01 gives index 1,
                        // which is text_login_error_2. A message that is not a number gives
                        // strToInt's default of 1, so the first string is used.
                        String errorStr = object2.getString("message");
                        mBase.code = 1;
                        if (funapi.equals("01")) {

                            String[] errors = {getString(R.string.text_login_error_1),
                                    getString(R.string.text_login_error_2),
                                    getString(R.string.text_login_error_3)};

                            int errorIndex = strToInt(errorStr) - 1;
                            mBase.msg = errors[errorIndex];

                        } else if (funapi.equals("02")) {
                            mBase.msg = getString(R.string.text_reg_error_1);
                        } else if (funapi.equals("03")) {

                            String[] errors = {getString(R.string.text_ifexistEmail_error_1),
                                    getString(R.string.text_ifexistEmail_error_2)};

                            int errorIndex = strToInt(errorStr) - 1;
                            mBase.msg = errors[errorIndex];

                        } else if (funapi.equals("04")) {

                            String[] errors = {getString(R.string.text_verifyEmail_error_1),
                                    getString(R.string.text_verifyEmail_error_2)};

                            int errorIndex = strToInt(errorStr) - 1;
                            mBase.msg = errors[errorIndex];

                        } else if (funapi.equals("05")) {

                            mBase.msg = getString(R.string.text_resetPsw_error_2);

                        } else if (funapi.equals("09")
                                || funapi.equals("10")
                                || funapi.equals("11")) {
                            // Phone-based codes pass the server's message through unchanged.
                            mBase.msg = errorStr;
                        }

                    }
                    // One setResult covers both success and failure. Parse errors or exceptions in
                    // the branches go to setResultError instead.
                    setResult(mBase);

                } catch (JSONException e) {
                    LogUtil.d("", e.getStackTrace().toString());
                    e.printStackTrace();
                    setResultError();
                } catch (Exception e) {
                    LogUtil.d("", e.getStackTrace().toString());
                    e.printStackTrace();
                    setResultError();
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                mBase.code = 1;
                // A timeout is found only by the substring "timeout" in the lowercased exception
                // message. Every other failure gets the generic request error.
                String mError = response.getException().getLocalizedMessage();
                LogUtil.e("HH", "http  on " + response.getRawCall().request().url().toString() + " error ### " + mError);
                if (mError.toLowerCase().contains("timeout")) {
                    mBase.msg = getString(R.string.text_time_out_error);
                } else {
                    mBase.msg = getString(R.string.text_request_error);
                }
                setResult(mBase);
            }
        };

        OkGoHelper helper = new OkGoHelper();
        helper.post(api, postJson, callback);
    }


    // 字符转int
    private int strToInt(String str) {
        // The default of 1 means a string that is not a number maps to the first error message in
        // post's tables.
        int number = 1;

        try {
            number = Integer.parseInt(str);
        } catch (Exception e) {
            number = 1;
            e.printStackTrace();
        }
        return number;
    }

    // 08 获取最后一次定位的坐标
    private void getLastLocation() {

        BaseModel base = getBase();
        TravelMgr mgr = TravelMgr.Companion.getIns();

        // If TravelMgr has a location, the reply is code 0 with la/lo. If not, it is code 1 with
        // no data.
        Location location = mgr.lastLocation();

        if (location != null) {

            LocationModel data = new LocationModel();
            data.la = location.getLatitude();
            data.lo = location.getLongitude();

            base.code = 0;
            base.data = data;
        } else {
            base.code = 1;
        }

        this.setResult(base);
    }

    // 07 清除本地个人数据
    private void clearLocalUser() {
        // Both the cache entry and the in-memory user are cleared, so a later 06 returns code 0
        // with null data.
        ACache.get(context).remove("user");
        MainApplication.getInstance().user = null;
        setResult();
    }

    // 06 获取本地个人数据
    private void getLocalUser() {
        String getStr = ACache.get(context).getAsString("user");
        BaseModel base = getBase();
        base.code = 0;
        // A missing or empty cache entry still answers code 0, with null data rather than an
        // error.
        if (TextUtils.isEmpty(getStr)) {
            base.data = null;
        } else {
            base.data = new Gson().fromJson(getStr, User.class);
        }
        this.setResult(base);
        // After the reply, newAccount is set to 0 and the user is written back to the cache. Later
        // 06 calls therefore read 0, and TravelMgr reloads the updated entry.
        if (base.data != null) {
            ((User) base.data).newAccount = 0;
            ACache.get(context).put("user", new Gson().toJson(base.data));
            TravelMgr.Companion.getIns().findCacheUser(context);
        }

    }

    // 05 重置密码
    private void resetPassword(String email, String psw) {
        Map<String, String> map = new HashMap<>();
        map.put("email", email);
        map.put("psw", psw);
        post(map, Constants.resetPsw);
    }

    // 04 验证邮箱
    private void verifyEmail(String email, String code) {
        Map<String, String> map = new HashMap<>();
        map.put("email", email);
        // The verification code goes into the URL by being appended to the endpoint, and only the
        // email goes in the body. The lang parameter is added after the code.
        post(map, Constants.verifyEmail + code);
    }

    // 03 检测邮箱是否存在
    private void checkEmailExists(String email) {
        Map<String, String> map = new HashMap<>();
        map.put("email", email);
        post(map, Constants.ifexistEmail);
    }

    // 02 注册用户
    private void register(JSONObject object) {

        try {
            // replaceAll(" ", "") removes every plain space in each field, including spaces inside
            // the password.
            String name = object.getString("name").replaceAll(" ", "");
            String email = object.getString("email").replaceAll(" ", "");
            String pwd = object.getString("pwd").replaceAll(" ", "");
            String region = object.getString("region").replaceAll(" ", "");

            Map<String, String> map = new HashMap<>();
            map.put("name", name);
            map.put("email", email);
            map.put("psw", pwd);
            map.put("region", region);
            post(map, Constants.Register);
        } catch (JSONException e) {
            // On a missing field no request is made and setResultError replies.
            e.printStackTrace();
            setResultError();
        }
    }

    // 01 登录
    private void login(String email, String pwd) {
        HashMap<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("psw", pwd);
        post(params, Constants.Login);
    }

    // 下发验证码
    private void sendCheckCode(String phone) {
        HashMap<String, String> params = new HashMap<>();

        params.put("phone", phone);

        // The phone number is sent twice: as a path segment, GETCODE/phone, and in the body.
        String url = Constants.GETCODE + "/" + phone;

        post(params, url);
    }

    // 10 手机登录
    private void loginByPhone(String phone, String code, int type) {
        // raw map: loginType is sent as a number
        HashMap params = new HashMap<>();
        params.put("phone", phone);
        params.put("checkCode", code);
        params.put("loginType", type);
        // Email login (01), phone login and bindPhone all post to Constants.Login and differ only
        // in their body fields.
        post(params, Constants.Login);
    }

    // 绑定手机
    private void bindPhone(String phone, String email, String pwd) {
        HashMap<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("email", email);
        params.put("psw", pwd);
        // The extra bindEmail flag "1" is what separates this body from an email login, which
        // sends only email and psw.
        params.put("bindEmail", "1");
        post(params, Constants.Login);
    }


}
