/*
 * Records a driving trip and saves its summary. `beginTravel` creates a new `TravelEntity` unless
 * a recording is already running, takes the start time from `ave`, and starts location updates.
 * Each location fix appends a `Route` point, after first moving in any points buffered on
 * `BluetoothStateBroadcastReceive.mTravelEntity`. `endTravel` fills the entity from the cached
 * user, the current vehicle, the shared `chartInfos` and `ave`. When the distance exceeds 0.5, it
 * inserts rows into the database linked by one `_ID`, or writes the JSON to the trip cache. Trip
 * state is shared through the companion fields `recording`, `ave`, `user` and `chartInfos`.
 */
package com.draronex.manager

import android.content.Context
import android.location.Location
import android.text.TextUtils
import com.peldatix.memcache.MyTripCache
import com.peldatix.memcache.MyVehiclesCache
import com.google.gson.Gson
import com.draronex.ad10.MainActivity
import com.draronex.ad10.MainApplication
import com.draronex.common.ACache
import com.draronex.common.BluetoothStateBroadcastReceive
import com.draronex.common.LocationHelper
import com.draronex.common.db.BDManage
import com.draronex.model.Car
import com.draronex.model.ChartInfo
import com.draronex.model.RunAvgfuelModel
import com.draronex.model.User
import com.draronex.utils.EntitiesUtils
import com.draronex.utils.LogUtil
import java.text.SimpleDateFormat
import java.util.concurrent.CopyOnWriteArrayList

class TravelMgr private constructor() {

    /**
     * Milliseconds taken from `ave.lastTime` in `beginTravel`, or 0 when `ave` is null.
     */
    private var travelStartTime: Long = 0 // 开始行程时间
    private val TAG = "TravelManager"
    private var entity: TravelEntity? = null
    /**
     * Set only from `ave.totalDistance` in `endTravel` and decides whether anything is saved.
     */
    private var isLongEnough = false


    /** 获取用户缓存信息  */
    fun findCacheUser(con: Context): User? {
        // Reads the "user" string from ACache and parses it with Gson; a missing string gives
        // null.
        val cache = ACache.get(con)
        val asString = cache.getAsString("user")
         // The result is also stored in the companion `user`, so every call overwrites it,
         // including with null.
         user = if (asString == null) null else {
             if (asString.isNotEmpty()) {
                 Gson().fromJson(asString, User::class.java)

             } else {
           Gson().fromJson(asString, User::class.java)
             }
         }

        return user
    }

    /**
     * 重置行程数据
     */
    private  fun resetData() {
        // Discards all route points and fields of the previous trip.
        entity = TravelEntity()
    }

    /**
     * end a travel, then save it
     */
    fun endTravel(isSaveDB: Boolean) {

        LogUtil.i(TAG, "endTravel: $isSaveDB")
        isLongEnough = false
        // The trip cache is deleted before the recording check, so it is gone even when the method
        // returns early. Location updates are only stopped on the database path, which also ends
        // the recording whether or not the trip is saved, so the next beginTravel starts afresh.
        if (isSaveDB) {
            val cache = MyTripCache.getInstance()
            cache.deleteData()
            if (!recording) return
            stopLocation()
            recording = false
        }
        // 读取当前选择的车辆信息
        val con = MainApplication.getInstance()
        val mUser =  findCacheUser(con)
        // Without a cached user nothing is saved and the entity keeps its route points.
        if (mUser == null) {
            return
        }
        val vehicle = MyVehiclesCache.getInstance().getCurrentVehicle(mUser?.userid)

        // The current vehicle comes back as a JSON string; an empty or null string gives a default
        // Car.
        val mCarInfoBean = if (TextUtils.isEmpty(vehicle)) Car() else Gson().fromJson(vehicle, Car::class.java)
        LogUtil.i(TAG, "start entity: " + (entity != null) + " ， " + (entity?.route?.isNotEmpty()))
        entity?.let {
            // Millisecond timestamp used as the key that links every row written by `saveDB`.
            it._ID = System.currentTimeMillis().toString()
            mUser._id = mUser.userid
            it.userInfo = mUser


            it.carInfo = mCarInfoBean   // 添加车辆信息

            it.chartInfos = chartInfos ?: CopyOnWriteArrayList()
            // Uses the default locale and time zone.
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

            // travelStartTime is 0 when beginTravel found no ave, so this formats the epoch in the
            // default time zone.
            it.startTime = format.format(travelStartTime)

            // Produces a four-digit year, a dash and a two-digit month.
            val month = SimpleDateFormat("yyyy-MM").format(travelStartTime)
            it.month = month
            // Without `ave` the figures keep their previous values and `isLongEnough` stays false,
            // so nothing is saved.
            ave?.let { travel ->
                it.oilConsumption = travel.run_avgfuel
                it.mileage = travel.totalDistance

                // Integer division turns milliseconds into whole seconds, e.g. 125500 becomes 125.
                it.drivingTime = travel.runTime / 1000

                it.oilConsumptionH = travel.run_avgfuel
                // E.g. speedAll 600 over speedCount 10 gives 60. A zero count gives 0 instead of a
                // float division by zero.
                it.averVelocity = if (travel.speedCount != 0f) travel.speedAll / travel.speedCount else 0f
                it.oilConsumption = travel.totalfuelCons
                // The comparison is strict, so a distance of exactly 0.5 is not saved.
                isLongEnough = travel.totalDistance > 0.5f
                val data = PerformanData()
                data.maxRouteSpeed = travel.rpmMax
                data.maxTemperature = travel.temperatureMax
                data.maxVelocity = travel.speedMax
                it.performanData = data

            }
            LogUtil.i(TAG, "start ave type .... ")

            val json = it.toJson()
            if (isLongEnough) {
                if (isSaveDB) {
                    LogUtil.i(TAG, "start ave: " + it.userInfo.userid)
                    saveDataDB(it, it)

                    // Resets the application-wide running averages once the trip is stored.
                    MainApplication.runAvgfuel = RunAvgfuelModel()
                } else {
                    // On this path `recording` stays true and location updates keep running.
                    saveDataFile(json)
                }
            }

        }

    }

    // 保存离线数据
    private fun saveDataFile(json: String) {
        // Nothing is written while the main activity reports `isRestart`, though the log line
        // still appears.
        val mainActivity = MainActivity.getActivity()
        if (!mainActivity.isRestart) {
            val cache =
                MyTripCache.getInstance()
            cache.writeData(json)
        }
        LogUtil.i(TAG, "save data local File !")
    }

    // 保存数据到数据库
    private fun saveDataDB(it: TravelEntity, entity: TravelEntity) {
        // Clearing `ave` means a later `endTravel` without a new `ave` fills no figures and saves
        // nothing.
        saveDB(entity)
        ave = null
        it.chartInfos.clear()
        it.route.clear()
        LogUtil.i(TAG, "save db success ! ")
    }

    /**
     * If a recording is already running, the current entity and its route are kept and only the
     * start time is read again.
     */
    fun beginTravel() {
        LogUtil.i(TAG, "beginTravel")
        if (!recording) {
            resetData()
            recording = true
        }
        ave?.let {
            travelStartTime = it.lastTime
        } ?: run {
            travelStartTime = 0
        }

        LocationHelper.isOpenTravel = true
        initLocation()
    }


    private fun stopLocation() {
        LocationHelper.getInstance().close()
    }

    fun lastLocation(): Location? {
       return  LocationHelper.getInstance().reqLastLocation()
    }

    private fun initLocation() {
        LocationHelper.getInstance().start(object : LocationHelper.CallBack {
            override fun doLocation(location: Location?) {
                // 获取位置
              location?.let {
                    LogUtil.i(TAG, "50: doLocation = " + it.latitude + " y= " + it.longitude)
                    // Points buffered in the receiver's entity are added before the new fix,
                    // keeping their order. The buffer is cleared even when `entity` is null.
                    val mTravelEntity = BluetoothStateBroadcastReceive.mTravelEntity
                    mTravelEntity?.let {
                        if (!it.route.isEmpty()) {
                            entity?.run {
                                route?.addAll(mTravelEntity.route)
                            }
                            it.route.clear() //清空
                        }
                    }

                    // Each fix becomes one Route holding only latitude and longitude.
                    val route = Route()
                    route.latitude = it.latitude
                    route.longitude = it.longitude
                    if (null != entity) entity?.run {
                        route.let {
                            this.route.add(it)
                        }
                    }

                  }

            }

            override fun onFailure() {
                LogUtil.i(TAG, "172 : onFailure ")
            }

        })
    }

    /**
     * Writes one row each to schedule, performanData, userInfo and carInfo, plus one row per route
     * point and per chart entry, all tagged with the trip's `_ID`.
     */
    fun saveDB(entity: TravelEntity) {
        val _ID = entity._ID
        val data = EntitiesUtils().get(entity)
        if (null != data) {
            // The schedule row stores only the user's id in place of the user object.
            data.put("userInfo", entity.userInfo.userid)
            val manage = BDManage()
            manage.insert("schedule", data)
        }
        entity.performanData?.let {
            val values = EntitiesUtils().get(entity.performanData)
            values.put("_ID", _ID)
            val manage = BDManage()
            manage.insert("performanData", values)
        }

        // userinfo
        val values = EntitiesUtils().get(entity.userInfo)
        values.put("_ID", _ID)
        val manage = BDManage()
        manage.insert("userInfo", values)

        for (route in entity.route) {
            val values1 = EntitiesUtils().get(route).apply {
                put("_ID", _ID)
            }
            val manage = BDManage()
            manage.insert("route", values1)

        }
        entity.carInfo?.let {
            val values2 = EntitiesUtils().get(entity.carInfo)
            values2?.let {
                values2.put("_ID", _ID)
                val manage = BDManage()
                manage.insert("carInfo", values2)
            }
        }

        for (chartInfo in entity.chartInfos) {
            val values3 = EntitiesUtils().get(chartInfo)
            values3.put("_ID", _ID)
            BDManage().insert("chartInfo", values3)
        }
    }


    companion object {
        /**
         * True from `beginTravel` until `endTravel(true)`; it stops `beginTravel` from discarding
         * a trip in progress.
         */
        var recording: Boolean = false

        /**
         * Running trip figures, set outside this class, that `endTravel` copies into the entity.
         */
        var ave: RunAvgfuelModel? = null
         var user: User? = null
        var chartInfos:  CopyOnWriteArrayList<ChartInfo>? = null

        val ins: TravelMgr
            get() = Inner.singleton
    }


    private object Inner {
        val singleton = TravelMgr()
    }

}
