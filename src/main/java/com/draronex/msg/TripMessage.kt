/*
 * Answers Cordova trip-history requests by parsing the logged-in user from the ACache 'user' JSON
 * and querying local tables through a new BDManage per call. 'getMonth' lists the months that have
 * trips, and 'getMonthStatistics' sums one month into a TripMonth. 'getDataByMonth' lists a
 * month's trips with user and car attached, and 'getTripDetails' assembles one trip with its
 * route, car, performance and chart rows. Replies carry code 0 / SUCCESS when rows were found and
 * 1 / FAIL otherwise. A null data value or an unrecognised func sends nothing back.
 */
package com.draronex.msg

import com.google.gson.Gson
import com.draronex.ad10.MainApplication
import com.draronex.common.ACache
import com.draronex.common.db.BDManage
import com.draronex.manager.PerformanData
import com.draronex.manager.TravelEntity
import com.draronex.model.BaseModel
import com.draronex.model.Car
import com.draronex.model.TripMonth
import com.draronex.model.User
import com.draronex.utils.LogUtil

import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaArgs
import org.json.JSONArray
import org.json.JSONObject

class TripMessage:BaseMessage() {
    override fun Init(callbackContext: CallbackContext?) {

    }

    override fun execute(args: CordovaArgs?) {
        if (args != null) {
            // 'data' is a JSON object for getDataByMonth and a plain string, a month or a schedule
            // ID, for the two handlers after it.
            when (args.getJSONObject(0)?.getString("func")) {
                "getMonth" -> funGetMonth()
                "getDataByMonth" -> funGetDataByMonth(args.getJSONObject(0)?.getJSONObject("data"))
                "getMonthStatistics" -> funGetMonthStatistics(args.getJSONObject(0)?.getString("data"))
                "getTripDetails" -> getTripDetails(args.getJSONObject(0)?.getString("data"))
                else-> LogUtil.i("TravelManager", "execute: ${args.getJSONObject(0)?.getString("func")}")
            }
        }
    }

    /**
     * Looks up one trip by schedule ID for the cached user; if several rows match, only the first
     * is used, and an empty lookup replies FAIL with data left unset.
     */
    private fun getTripDetails(string: String?) {
        string?.also { scheduleID ->
            val userJson =
                ACache.get(MainApplication.getInstance()).getAsString("user")
            //解析用户信息
            val mUser = Gson().fromJson(userJson, User::class.java)
            val bdManage = BDManage()
            val resultEntityList =
                bdManage.queryTravelID("schedule", mUser?.userid, scheduleID)
            val baseModelTripDetails = BaseModel<Any>()
            baseModelTripDetails.code = if(resultEntityList.isEmpty()) 1 else 0
            baseModelTripDetails.msg = if(resultEntityList.isEmpty()) "FAIL" else "SUCCESS"
            if (resultEntityList.isNotEmpty()) {
                val travelEntity = resultEntityList.first()
                //路线信息
                val route = bdManage.queryRoute("route", scheduleID)
                // Route, car, performance and chart rows are all fetched by schedule ID alone, not
                // by user.
                travelEntity.route = route
                //车辆信息
                val carInfos = bdManage.queryCarInfo("carInfo", scheduleID)
                // Missing car or performance rows are replaced by default-constructed Car and
                // PerformanData objects, while chart rows are attached as a list that may be
                // empty.
                travelEntity.carInfo = carInfos.firstOrNull() ?: Car()
                //性能信息
                val performances = bdManage.queryPerformanData("performanData", scheduleID)
                travelEntity.performanData = performances.firstOrNull() ?: PerformanData()
                //圆形图信息
                val chartInfos = bdManage.queryChartInfo("chartInfo", scheduleID)
                travelEntity.chartInfos = chartInfos
                //赋值
                baseModelTripDetails.data = travelEntity
            }
            setResult(baseModelTripDetails)
        }
    }

    /**
     * Lists one month's trips, keeping one per start minute, ordered by _ID descending.
     */
    private fun funGetDataByMonth(jSonObject: JSONObject?) {
        jSonObject?.also { monthData ->
            val bdManage = BDManage()
            val userJson =
                ACache.get(MainApplication.getInstance()).getAsString("user")
            //解析用户信息
            val mUser = Gson().fromJson(userJson, User::class.java)
            val month = monthData?.optString("month")
            //查询用户基本信息
            val users = bdManage.queryUser("userInfo", mUser?.userid)
            // A missing user row falls back to a default User, and trips are then filtered by that
            // object's userid rather than the cached one.
            val userInfo = users.firstOrNull() ?: User()
            //查询行程信息
            val resultEntityList =
                bdManage.queryTravel("schedule", userInfo.userid, month)
            // Every trip shares the same User object and gets its first car row, looked up by the
            // trip's own _ID, or a default Car.
            resultEntityList.forEachIndexed { _: Int, travelEntity: TravelEntity? ->
                travelEntity?.userInfo = userInfo
                val carInfos = bdManage.queryCarInfo("carInfo", travelEntity?._ID)
                travelEntity?.carInfo = carInfos.firstOrNull() ?: Car()
            }
            // 使用HashMap来存储：key为startTime的前16位，value为该key第一次出现的数据
            val uniqueData = HashMap<String, TravelEntity>()
            // 遍历数据，每个key只保留第一条
            for (item in resultEntityList) {
                // For a startTime shaped yyyy-MM-dd HH:mm:ss the key is yyyy-MM-dd HH:mm, so trips
                // in the same minute collapse to whichever the query returned first; a startTime
                // under 16 characters throws StringIndexOutOfBoundsException.
                val dateHour = item.startTime.substring(0..15) // 提取前16位作为key
                if (!uniqueData.containsKey(dateHour)) {
                    uniqueData[dateHour] = item // 如果不存在则添加
                }
            }

            // 转换回List并排序
            val distinctList = ArrayList(uniqueData.values)

            // 按照id降序排序
            distinctList.sortWith(Comparator { o1, o2 ->
                return@Comparator if (o1._ID.compareTo(o2._ID) > 0) {
                    -1
                } else if (o1._ID == o2._ID) {
                    // With the -1 and 1 branches this orders by _ID descending using its own
                    // compareTo; the sort is needed because HashMap values come out in no fixed
                    // order.
                    0
                } else {
                    1
                }
            })
            val baseModelGetDataByMonth = BaseModel<Any>()
            baseModelGetDataByMonth.code = if(distinctList.isEmpty()) 1 else 0
            baseModelGetDataByMonth.msg = if(distinctList.isEmpty()) "FAIL" else "SUCCESS"
            baseModelGetDataByMonth.data =  if(distinctList.isEmpty()) null else distinctList
            // total counts trips left after the per-minute dedup, e.g. five rows, two of them in
            // the same minute, give 4.
            baseModelGetDataByMonth.total =  if(distinctList.isEmpty()) 0 else distinctList.size
            setResult(baseModelGetDataByMonth)
        }
    }

    /**
     * Uses the same default-User fallback as funGetDataByMonth before summing the month's trips.
     */
    private fun funGetMonthStatistics(data: String?) {
        data?.also { yearMonth ->
            val userJson =
                ACache.get(MainApplication.getInstance()).getAsString("user")
            //解析用户信息
            val mUser = Gson().fromJson(userJson, User::class.java)
            val bdManage = BDManage()
            val users = bdManage.queryUser("userInfo", mUser?.userid)
            val userInfo = users.firstOrNull() ?: User()
            val queryTravel = bdManage.queryTravel("schedule", userInfo.userid, yearMonth)
            val baseModelMonthStatistics = BaseModel<Any>()
            baseModelMonthStatistics.code = if(queryTravel.isNullOrEmpty()) 1 else 0
            baseModelMonthStatistics.msg = if(queryTravel.isNullOrEmpty()) "FAIL" else "SUCCESS"
            if(!queryTravel.isNullOrEmpty()){
                // Sums each trip's oilConsumptionH and divides by the trip count, giving a plain
                // per-trip mean not weighted by mileage, e.g. trips at 6 and 8 give 7.
                var totalAverOilConsumption = 0f
                var totalMileage = 0f
                var totalOilConsumption = 0f
                queryTravel.forEach {
                    totalAverOilConsumption += it.oilConsumptionH
                    totalOilConsumption += it.oilConsumption
                    totalMileage += it.mileage
                }
                // odometer gets the summed mileage and monthOilConsumption the summed
                // oilConsumption; this branch needs a non-empty list, so the divisor is at least
                // 1.
                baseModelMonthStatistics.data = TripMonth(
                    yearMonth,
                    queryTravel.size,
                    totalMileage,
                    totalOilConsumption,
                    totalAverOilConsumption / queryTravel.size
                )
            }else{
                baseModelMonthStatistics.data = null
            }
            setResult(baseModelMonthStatistics)
        }
    }

    /**
     * Replies with each distinct month value of all the user's trips as a JSON array, in HashSet
     * order rather than by date.
     */
    private fun funGetMonth() {
        val userJson =
            ACache.get(MainApplication.getInstance()).getAsString("user")
        //解析用户信息
        val mUser = Gson().fromJson(userJson, User::class.java)
        val bdManage = BDManage()
        var queryTravel: List<TravelEntity>? = null

        val users = bdManage.queryUser("userInfo", mUser?.userid)
        // There is no default User here: a missing user row leaves queryTravel null, giving FAIL
        // with an empty array.
        val userInfo = users.firstOrNull()

        val recordMonthList = JSONArray()
        queryTravel = userInfo?.run { bdManage.queryTravel("schedule", userid) }
        val uniqueMonthSet = HashSet<String>()
        if (!queryTravel.isNullOrEmpty()) {
            queryTravel.forEachIndexed { _: Int, entity: TravelEntity ->
                uniqueMonthSet.add(entity.month)
            }
            uniqueMonthSet.forEachIndexed { index, s ->
                recordMonthList.put(s)
            }
        }
        val resultObj  = JSONObject().apply {
            // data is always sent, as an empty array on FAIL, whereas getDataByMonth and
            // getMonthStatistics send null data.
            this.put("code", if(recordMonthList.length()>0) 0 else 1)
            this.put("msg", if(recordMonthList.length()>0) "SUCCESS" else "FAIL")
            this.put("data", recordMonthList)
        }
        setResult(resultObj)
    }

}
