/*
 * Connects the web layer to a remote service for three leaderboards: fuel records, faults and
 * performance. Each board has a GET method that returns the raw response body as the result, and a
 * POST method that uploads the "data" object from the caller's parameters. All requests go through
 * OkGoHelper and finish asynchronously in StringCallback handlers. Those handlers write the result
 * through the BaseMapMessage helpers, so the outcome arrives after the calling method has
 * returned.
 */
package com.draronex.msg;

import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.draronex.common.Constants;
import com.draronex.common.OkGoHelper;
import com.draronex.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RankingMessage extends BaseMapMessage
{
    /**
     * Fetches the fuel leaderboard and passes the response body through as the result string
     * without parsing it; any HTTP failure becomes setResultError.
     */
    public void getTop(){
        getBase();
        OkGoHelper okGoHelper = new OkGoHelper();
        okGoHelper.get(Constants.getTop, new StringCallback()
        {
            @Override
            public void onSuccess(Response<String> response) {
                setResult(response.body());
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                setResultError();
            }
        });
    }
    /**
     * Uploads params.data to the fuel records endpoint. The reply must be JSON with an integer
     * "code": 0 reports success, and any other value reports code 1 with the text "error".
     */
    public void AddRecordsFuel(JSONObject params){
        try {
            // A params object without a "data" object throws here, before any request is made, and
            // reports " json Parse error".
            final JSONObject jobj = params.getJSONObject("data");
            OkGoHelper okGoHelper = new OkGoHelper();
            okGoHelper.post(Constants.AddRecordsFuel, jobj , new StringCallback()
            {
                @Override
                public void onSuccess(Response<String> response) {
                    String resp=response.body();
                    try {
                        JSONObject json = new JSONObject(resp);
                        if(json.getInt("code") == 0){
                            setResult();
                        }else setBaseResult(1,"error");
                    } catch (Exception e) {
                        e.printStackTrace();
                        setBaseResult(1,e.getMessage());
                    }
                }

                @Override
                public void onError(Response<String> response) {
                    super.onError(response);
                    //上传失败
                    setBaseResult(1," http request error");
                }
            });
        } catch (JSONException e) {
            LogUtil.d("",e.getStackTrace().toString());
            e.printStackTrace();
            setBaseResult(1," json Parse error");
        }
    }



    /**
     * Same flow as getTop, but against the fault leaderboard endpoint; the body is returned
     * unparsed.
     */
    public void faultgetTop(){
        getBase();
        OkGoHelper okGoHelper = new OkGoHelper();
        okGoHelper.get(Constants.faultgetTop, new StringCallback()
        {
            @Override
            public void onSuccess(Response<String> response) {
                setResult(response.body());
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                setResultError();
            }
        });
    }
    /**
     * Uploads params.data to the fault endpoint using the same reply check as AddRecordsFuel: code
     * 0 means success, and anything else, or an unreadable reply, reports code 1.
     */
    public void Addfault(JSONObject params){
        try {
            final JSONObject jobj = params.getJSONObject("data");
            OkGoHelper okGoHelper = new OkGoHelper();
            okGoHelper.post(Constants.Addfault, jobj , new StringCallback()
            {
                @Override
                public void onSuccess(Response<String> response) {
                    String resp=response.body();
                    try {
                        JSONObject json = new JSONObject(resp);
                        if(json.getInt("code") == 0){
                            setResult();
                        }else setBaseResult(1,"error");
                    } catch (Exception e) {
                        e.printStackTrace();
                        setBaseResult(1,e.getMessage());
                    }
                }

                @Override
                public void onError(Response<String> response) {
                    super.onError(response);
                    //上传失败
                    setBaseResult(1," http request error");
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            setBaseResult(1," json Parse error");
        }
    }

    /**
     * Same flow as getTop, but against the performance leaderboard endpoint.
     */
    public void performanTop(){
        getBase();
        OkGoHelper okGoHelper = new OkGoHelper();
        okGoHelper.get(Constants.performanTop, new StringCallback()
        {
            @Override
            public void onSuccess(Response<String> response) {
                setResult(response.body());
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                setResultError();
            }
        });
    }
    /**
     * Unlike the other uploads, the server reply is returned as it stands, with no check of its
     * "code".
     */
    public void AddPerforman(JSONObject params){
        try {
            JSONObject jobj = params.getJSONObject("data");
            // A missing or non-numeric "speedt" becomes 0, which falls outside the accepted range
            // below.
            double speed = jobj.optDouble("speedt",0);
            // Only speeds above 2 and up to 20 are posted. For example, 1.5 or 25 is not uploaded
            // and the input data is echoed back as the result, while 10 is sent to the server.
            if(speed<=2 || speed>20){
                setResult(jobj.toString());
                return;
            }
            LogUtil.d("--AddPerforman--",Constants.AddPerforman);
            OkGoHelper okGoHelper = new OkGoHelper();
            okGoHelper.post(Constants.AddPerforman, jobj , new StringCallback()
            {
                @Override
                public void onSuccess(Response<String> response) {
                    String resp=response.body();
                    try {

                        setResult(resp);
                    } catch (Exception e) {
                        e.printStackTrace();
                        setBaseResult(1,e.getMessage());
                    }
                }

                @Override
                public void onError(Response<String> response) {
                    super.onError(response);
                    //上传失败
                    setBaseResult(1," http request error");
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
