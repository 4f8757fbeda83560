/*
 * Handles vehicle requests, and most of them read the logged-in user from ACache under "user" and
 * reply through the inherited result setters. Car records live in MyVehiclesCache, keyed by user
 * id and a locally generated myuuid, and the server is reached through OkGoHelper. Car methods
 * write the cache before or alongside the server call, or fall back to it when the server fails,
 * so the cache can hold cars the server lacks. getCars merges the server list into the cache
 * through syncAllCars, which may then post cars that lack a server _id on a background thread. The
 * last four methods query a local diagnostic database through DatabaseMaintainer and close it
 * before replying.
 */
package com.draronex.msg;

import android.text.TextUtils;
import android.util.Pair;

import com.peldatix.memcache.MyVehiclesCache;
import com.peldatix.obdcore.ObdNewManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.draronex.ad10.MainApplication;
import com.draronex.ad10.R;
import com.draronex.common.ACache;
import com.draronex.common.Constants;
import com.draronex.common.LanguageUtils;
import com.draronex.common.ObdProtocol;
import com.draronex.common.OkGoHelper;
import com.draronex.dblite.DatabaseMaintainer;
import com.draronex.dblite.DatabaseManager;
import com.draronex.dblite.OBDModel;
import com.draronex.model.BaseModel;
import com.draronex.model.Car;
import com.draronex.model.HttpBaseModel;
import com.draronex.model.InfoListModel;
import com.draronex.model.SystemModel;
import com.draronex.model.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleMessage extends BaseMapMessage {
    /**
     * It is static, so it is shared by every instance. It is set while the upload thread in
     * syncAllCars runs and cleared in that thread's finally block, so a second sync returns before
     * starting another upload thread.
     */
    private static AtomicBoolean mSyncingData = new AtomicBoolean(false);

    /**
     * Replies with code 0 and the current car once one is found. The code stays 1 when there is no
     * stored user or no car is found. If no current car is set but cached cars exist, the first
     * cached car becomes the current one.
     */
    public void getCurrentCar(JSONObject data) {
        String car=ACache.get(context).getAsString("user");
        int code=1;
        String carObj="{}";
        if(!TextUtils.isEmpty(car)) {
            User user = new Gson().fromJson(car, User.class);
            carObj= MyVehiclesCache.getInstance().getCurrentVehicle(user.userid);
            if(TextUtils.isEmpty(carObj)){
                List<Pair<String,String>> list=MyVehiclesCache.getInstance().getAllCars(user.userid);
                if(list!=null && !list.isEmpty()){
                    // Pair.second holds the car JSON and Pair.first holds its cache key, which
                    // syncAllCars compares with myuuid.
                    carObj=list.get(0).second;
                    //初始化当前车辆
                    MyVehiclesCache.getInstance().setCurrentVehicle(user.userid,carObj);
                    code=0;
                }
            }else
                code=0;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", code);
            jsonObject.put("data",new JSONObject(carObj));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setResult(jsonObject);
    }

    /**
     * Stores the request's "data" object as the current car for the stored user. A missing "data"
     * or a parse failure is swallowed, and the reply is code 0 in every case, so callers cannot
     * tell whether anything was saved.
     */
    public void setCurrentCar(JSONObject data) {
        String car=ACache.get(context).getAsString("user");
        if(!TextUtils.isEmpty(car)){
            try{
                User user = new Gson().fromJson(car, User.class);
                String carObj=data.optJSONObject("data").toString();
                MyVehiclesCache.getInstance().setCurrentVehicle(user.userid,carObj);
            }catch (Exception e){

            }
        }
        setResult("{\"code\":0}");
    }

    /**
     * When the server replies with code 0, its cars are merged into the cache, and the answer is
     * built from the cache rather than from the server body. The reply therefore also includes
     * cars that exist only locally. A non-zero server code or a network error also answers from
     * the cache. A null result from getAllCars becomes setBaseResult(1, "") on the success path
     * and setResultError on a network error.
     */
    public void getCars(JSONObject data) {
        String car=ACache.get(context).getAsString("user");
        if (TextUtils.isEmpty(car)) {
            setResultError();
            return;
        }
        User user = new Gson().fromJson(car, User.class);
        if (user == null || TextUtils.isEmpty(user.userid)) {
            setResultError();
            return;
        }
        new OkGoHelper().get(Constants.getcars + user.userid, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                String body = response.body();
                try {
                    JSONObject jsonObj = new JSONObject(body);
                    if (jsonObj.getInt("code") == 0) {
                        //同步到本地缓存,返回到父进程
                        JSONArray data = jsonObj.getJSONArray("data");
                        // syncAllCars must run before getAllCars so the freshly merged server cars
                        // appear in the reply.
                        syncAllCars(user.userid,data);
                        JSONObject allCars=getAllCars(user.userid);
                        if(allCars==null){
                            setBaseResult(1,"");
                        }else
                            setResult(allCars);
                    } else {
                        //返回本地数据库中
                        JSONObject allCars=getAllCars(user.userid);
                        if(allCars==null){
                            setBaseResult(1,"");
                        }else
                            setResult(allCars);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    setResultError();
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                //返回本地数据库中
                JSONObject allCars=getAllCars(user.userid);
                if(allCars==null)
                    setResultError();
                else
                    setResult(allCars);
            }
        });
    }

    //本地缓存
    private JSONObject getAllCars(String userId){
        List<Pair<String, String>> cars = MyVehiclesCache.getInstance().getAllCars(userId);
        try {
            if(cars==null){
                MyVehiclesCache.getInstance().delCurrentVehicle(userId);
                return null;
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("flag", true);
            jsonObject.put("code", 0);
            jsonObject.put("message", "0");
            JSONArray arr=new JSONArray();
            for(Pair<String, String> p:cars)
                arr.put(new JSONObject(p.second));
            jsonObject.put("data",arr);
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    //同步服务器上上传的车辆
    private static void syncAllCars(String userId,JSONArray arrServer) {
        List<Car> newList = new ArrayList<>();
        for (int i = 0; i < arrServer.length(); i++) {
            try {
                String car = arrServer.getJSONObject(i).toString();
                Car _car = new Gson().fromJson(car, Car.class);
                if (TextUtils.isEmpty(_car.getMyuuid())) {
                    _car.setMyuuid(UUID.randomUUID().toString());
                }
                newList.add(_car);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        List<Pair<String, String>> cars = MyVehiclesCache.getInstance().getAllCars(userId);
        if (cars == null || cars.isEmpty()) {
            for (Car c : newList) {
                MyVehiclesCache.getInstance().addCar(userId, c.getMyuuid(), new Gson().toJson(c));
            }
        } else {
            // A server car whose myuuid or _id no cached car has is added as above.
            for (Car c : newList) {
                boolean cached = false;
                for (Pair<String, String> p : cars) {
                    // A match on either key counts. For example, a server car with _id "A" and a
                    // fresh random myuuid still matches a cached car saved earlier with _id "A",
                    // so it is not added a second time.
                    cached |= TextUtils.equals(c.getMyuuid(), p.first) || TextUtils.equals(c.get_id(), new Gson().fromJson(p.second, Car.class).get_id());
                }
                if (!cached) MyVehiclesCache.getInstance().addCar(userId, c.getMyuuid(), new Gson().toJson(c));
            }
            // Only the upload pass is guarded; the cache additions above run even while another
            // upload is in progress.
            if (mSyncingData.get()) return;
            mSyncingData.set(true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The cache is read again inside the thread so the cars just added above
                        // are included.
                        List<Pair<String, String>> cars = MyVehiclesCache.getInstance().getAllCars(userId);
                        for (Pair<String, String> p : cars) {
                            Car car = new Gson().fromJson(p.second, Car.class);
                            // A car with an _id already has a server record; only cars saved
                            // locally without one are posted.
                            if (!TextUtils.isEmpty(car.get_id())) continue;
                            //没有主键的车辆同步上传服务器
                            okhttp3.Response response = new OkGoHelper().post(Constants.addCar, p.second);
                            if (response != null && response.isSuccessful()) {
                                try {
                                    String body = response.body().string();
                                    JSONObject jsonObj = new JSONObject(body);
                                    if (jsonObj.getInt("code") == 0) {
                                        JSONObject json = jsonObj.getJSONObject("data");
                                        // The server's record does not carry the local key, so
                                        // myuuid is copied in and the record is stored under the
                                        // same key p.first.
                                        json.put("myuuid", p.first);
                                        MyVehiclesCache.getInstance().addCar(userId, p.first, json.toString());
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else if (response != null) {
                                // Failed responses are closed here, while successful ones are
                                // consumed through body().string().
                                response.close();
                            }
                        }
                    } finally {
                        mSyncingData.set(false);
                    }
                }
            }).start();
        }
    }

    //车辆协议更改时 同步更新服务器上缓冲区中车辆的通信协议
    public static void updateCarStandard(final int mObdType) {
        new Thread(() -> {
            final String strStandard = ObdProtocol.getProtocolByIndex(mObdType);
            final String user = ACache.get(MainApplication.getInstance()).getAsString("user"); //用户信息
            if (TextUtils.isEmpty(user)) {
                return;
            }
            final User u = new Gson().fromJson(user, User.class);
            final String currentVehicle = MyVehiclesCache.getInstance().getCurrentVehicle(u.userid);
            if (TextUtils.isEmpty(strStandard) || TextUtils.isEmpty(currentVehicle))
                return;
            try {
                JSONObject jsonObject = new JSONObject(currentVehicle);
                String carStandard = jsonObject.getString("standard");
                //相同的通信协议不上传
                if (strStandard.equals(carStandard)) {
                    return;
                }
                //更新缓冲区数据
                jsonObject.put("standard", strStandard);
                final String cacheUuid = jsonObject.optString("myuuid");
                // Both entries are written because the current vehicle is stored apart from the
                // car list; updating only one would leave the other with the old protocol.
                MyVehiclesCache.getInstance().setCurrentVehicle(u.userid, jsonObject.toString());
                MyVehiclesCache.getInstance().updateCar(u.userid, cacheUuid, jsonObject.toString());
                //更新服务器上车辆信息
                new OkGoHelper().put(Constants.updateCarStandard, jsonObject, new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Looks up a VIN on the server. Without a network it replies code 1 with a network message,
     * and a missing "data" sends an empty VIN. A non-zero server code replies code 2 with the VIN.
     * On success, the whole server envelope is replied after the car inside it is given the
     * currently selected OBD protocol.
     */
    public void OnlineScanVin(JSONObject data) {
        BaseModel mBase = getBase();
        if (!isNetWorkAvailable()) {
            mBase.code = 1;
            mBase.msg = getString(R.string.text_network_isenable);
            setResult(mBase);
            return;
        }
        String vin = null;
        try {
            vin = data.getString("data");
        } catch (JSONException e1) {
            e1.printStackTrace();
            vin = "";
        }
        final String finalVin = vin;
        new OkGoHelper().get(Constants.scanVin + vin, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                String body = response.body();
                try {
                    JSONObject jsonObj = new JSONObject(body);
                    if (jsonObj.getInt("code") != 0) {
                        setBaseResult(2, finalVin, getString(R.string.text_select_fail));
                        return;
                    }
                    JSONObject jsonObject = jsonObj.getJSONObject("data");
                    String standard = ObdProtocol.getProtocolByIndex(ObdNewManager.getInstance().getObdTypeCurrent());
                    // jsonObject is the object nested inside jsonObj, so setting "standard" here
                    // changes what setResult(jsonObj) sends.
                    jsonObject.put("standard", standard);
                    setResult(jsonObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                    setResultError();
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                setHttpError(response);
            }
        });
    }

    /**
     * Removes the car by myuuid from the cache, then deletes it on the server by vehid, with
     * missing keys turned into empty strings. If the removed car was the current one, the first
     * remaining cached car becomes current; if none remain, the current entry is left unchanged.
     * Cache errors are swallowed so the server delete still runs, and both callbacks reply code 0.
     */
    public void delCar(JSONObject data) {
        try {
            JSONObject json = data.getJSONObject("data");
            String vehid =json.optString("vehid");
            if(TextUtils.isEmpty(vehid)) vehid="";
            String myuuid =json.optString("myuuid");
            if(TextUtils.isEmpty(myuuid)) myuuid="";
            //删除缓存中车辆数据
            try{
                String car=ACache.get(context).getAsString("user");
                if(!TextUtils.isEmpty(car)) {
                    User user = new Gson().fromJson(car, User.class);
                    String currentCarObj = MyVehiclesCache.getInstance().getCurrentVehicle(user.userid);
                    // The current car is read before delCar so its myuuid can still be compared
                    // after the removal.
                    Car currentCar = new Gson().fromJson(currentCarObj, Car.class);
                    MyVehiclesCache.getInstance().delCar(user.userid, myuuid);
                    if (TextUtils.equals(currentCar.getMyuuid(), myuuid)) {
                        //同时需要更新 当前车辆缓存数据
                        List<Pair<String, String>> allCars = MyVehiclesCache.getInstance().getAllCars(user.userid);
                        if (allCars != null && allCars.size() > 0) {
                            String carObj = allCars.get(0).second;
                            MyVehiclesCache.getInstance().setCurrentVehicle(user.userid, carObj);
                        }
                    }
                }
            }catch (Exception e){}
            //删除服务器中车辆数据
            new OkGoHelper().delete(Constants.delCar + vehid, new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                    BaseModel baseModel=getBase();
                    baseModel.code=0;
                    setResult(baseModel);
                }

                @Override
                public void onError(Response<String> response) {
                    super.onError(response);
                    BaseModel baseModel=getBase();
                    baseModel.code=0;
                    //连接失败时 服务器中无数据 故视为为正常 返回成功
                    setResult(baseModel);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            setBaseResult(1,e.toString());
        }
    }

    /**
     * Writes the incoming car to the cache first, then PUTs it to the server by _id. The reply
     * follows the server's code, 0 or 1, and network errors go to setHttpError. The cache keeps
     * the change even if the server rejects it.
     */
    public void updateCar(JSONObject jsonObject) {
        try {
            String car = jsonObject.getJSONObject("data").toString();
            Car _car = new Gson().fromJson(car, Car.class);
            // A generated myuuid serves only as the cache key, because the JSON that is stored and
            // sent is the original request string.
            if (TextUtils.isEmpty(_car.getMyuuid())) {
                _car.setMyuuid(UUID.randomUUID().toString());
            }
            //先更新缓存
            MyVehiclesCache.getInstance().updateCar(_car.getUserid(), _car.getMyuuid(), car);
            //再更新服务器
            new OkGoHelper().put(Constants.updateCar + _car.get_id(), car, new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                    String body = response.body();
                    HttpBaseModel<String> m = new Gson().fromJson(body, new TypeToken<HttpBaseModel<String>>() {
                    }.getType());
                    if (m.code == 0) {
                        setBaseResult(0, "");
                    } else {
                        setBaseResult(1, "");
                    }
                }

                @Override
                public void onError(Response<String> response) {
                    super.onError(response);
                    setHttpError(response);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            setResultError();
        }
    }

    /**
     * Fills the request car with the stored user's id, name and region plus the current OBD
     * protocol, tags it with a fresh myuuid and posts it. On server code 0, the server's record
     * carrying that myuuid is cached and returned. On a non-zero code, an unparsable body or a
     * network error, the prepared local copy is cached instead and replied with code 0, so the
     * caller sees success either way.
     */
    public void addCar(JSONObject jsonObject) {
        try {
            String user = ACache.get(context).getAsString("user"); //用户信息
            JSONObject data = jsonObject.getJSONObject("data");
            final User u = new Gson().fromJson(user, User.class);
            data.put("userid", u.userid);
            data.put("user", u.name);
            data.put("region", u.region);
            data.put("standard", ObdProtocol.getProtocolByIndex(ObdNewManager.getInstance().getObdTypeCurrent()));
            // The same uuid keys the cache entry on every path, so each call stores the car under
            // a single key.
            final String uuid = UUID.randomUUID().toString();
            data.put("myuuid", uuid); //事先保存一份本地数据  成功时回插入
            // The string is captured before the call so the fallback paths store the car with the
            // fields added above.
            final String jsonStr = data.toString();
            new OkGoHelper().post(Constants.addCar, data, new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                    String body = response.body();
                    try {
                        JSONObject jsonObj = new JSONObject(body);
                        if (jsonObj.getInt("code") == 0) {
                            JSONObject jsonResult = jsonObj.getJSONObject("data");
                            jsonResult.put("myuuid", uuid);
                            MyVehiclesCache.getInstance().addCar(u.userid, uuid, jsonResult.toString());
                            setBaseResult(jsonResult);
                        } else {
                            String msg = jsonObj.getString("message");
                            MyVehiclesCache.getInstance().addCar(u.userid, uuid, jsonStr);
                            setBaseResult(0, jsonStr);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        MyVehiclesCache.getInstance().addCar(u.userid, uuid, jsonStr);
                        setBaseResult(0, jsonStr);
                    }
                }

                @Override
                public void onError(Response<String> response) {
                    super.onError(response);
                    MyVehiclesCache.getInstance().addCar(u.userid, uuid, jsonStr);
                    setBaseResult(0, jsonStr);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            setResultError();
        }
    }

    /**
     * On executorService, installs the database for the current language and lists the systems for
     * type 0. Each system's subsystem names are gathered as InfoListModel entries. A null or empty
     * system list replies code 1 "no data", while an empty dbPath returns without any reply.
     */
    public void getSystems() {
        executorService.execute(() -> {
            String lang = LanguageUtils.getLanguage();
            String dbPath = DatabaseManager.installDatabase(this.context);
            if (TextUtils.isEmpty(dbPath))  return;
            DatabaseMaintainer mMaintainer = new DatabaseMaintainer(lang, dbPath);
            List<String> systemNames = mMaintainer.getSystems(0);
            if(systemNames!=null && systemNames.size()!=0){
                List<SystemModel> mSysList = new ArrayList<>();
                for(String p : systemNames){
                    SystemModel sysmodel = new SystemModel();
                    sysmodel.name = p;
                    sysmodel.title = p;
                    List<String> list = mMaintainer.getSubsystems(p, 0);
                    if (list != null) {
                        for (String p1 : list) {
                            InfoListModel mInfoModel = new InfoListModel();
                            mInfoModel.text = p1;
                            sysmodel.infoList.add(mInfoModel);
                        }
                    }
                    mSysList.add(sysmodel);
                }
                mMaintainer.close();
                setBaseResult(mSysList);
            } else {
                mMaintainer.close();
                setBaseResult(1, "no data");
            }
        });
    }
    
    /**
     * Reads the subsystem name from "data" and the protocol from "prot", using "" and 0 when a key
     * is absent or null, then replies with the matching OBD records. Any exception, database
     * errors included, becomes setResultError.
     */
    public void getRecordsBySubSytem(JSONObject data) {
        executorService.execute(() -> {
            try {
                String subSystem = "";
                int prot = 0;
                if (!data.isNull("data")) {
                    subSystem = data.getString("data");
                }
                if (!data.isNull("prot")){
                    prot = data.getInt("prot");
                }
                String lang = LanguageUtils.getLanguage();
                String dbPath = DatabaseManager.installDatabase(context);
                DatabaseMaintainer mMaintainer = new DatabaseMaintainer(lang, dbPath);
                List<OBDModel> dbList = mMaintainer.getRecordsBySubSytem(subSystem, prot);
                mMaintainer.close();
                setBaseResult(dbList);
            } catch (Exception e) {
                e.printStackTrace();
                setResultError();
            }
        });
    }

    /**
     * Unlike its neighbours, this runs on the caller's thread and replies with the Integer pair
     * returned for an empty filter.
     */
    public void getSubsystemCount(){
        String lang = LanguageUtils.getLanguage();
        String dbPath = DatabaseManager.installDatabase(this.context);
        DatabaseMaintainer mMaintainer = new DatabaseMaintainer(lang, dbPath);
        Pair<Integer, Integer> pair = mMaintainer.getSubsystemCount("");
        mMaintainer.close();
        setBaseResult(pair);
    }

    /**
     * On executorService, reads trouble codes from ObdNewManager with argument 0x03, casts the
     * pair's second element to a list of code strings, and looks up their records for protocol 0.
     * An empty list replies code 1 "no Code ".
     */
    public void getScanCodeList(){
        executorService.execute(() -> {
            Pair troubleCodeAmount = ObdNewManager.getInstance().readTroubleCodeAmount((byte) 0x03, null);
            List<String> codeList = (List<String>) troubleCodeAmount.second;
            String lang = LanguageUtils.getLanguage();
            String dbPath = DatabaseManager.installDatabase(this.context);
            DatabaseMaintainer mMaintainer = new DatabaseMaintainer(lang, dbPath);
            List<OBDModel> recordList;
            if (codeList.size() == 0) {
                mMaintainer.close();
                setBaseResult(1, "no Code ");
            } else {
                String[] codes = new String[codeList.size()];
                codeList.toArray(codes);
                recordList = mMaintainer.getRecordsByProtocolCodes(codes, 0);
                mMaintainer.close();
                setBaseResult(recordList);
            }
        });
    }
}
