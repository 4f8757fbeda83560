/*
 * Holds one trip's record: summary figures, start and end addresses, start time and month, the car
 * and user, performance maxima, route points and chart entries. The instance from `ins` is created
 * once, on first access, by the private `Inner` object. `clear` zeroes the scalar fields and
 * replaces the car, user and performance data with new objects.
 */
package com.draronex.manager

import com.google.gson.Gson
import com.draronex.model.Car
import com.draronex.model.ChartInfo
import com.draronex.model.User
import java.util.concurrent.CopyOnWriteArrayList

class TravelEntity {

     var averVelocity: Float = 0.toFloat()
     var drivingTime: Long = 0
     var mileage: Float = 0.toFloat()
     var oilConsumption: Float = 0.toFloat()
     var oilConsumptionH: Float = 0.toFloat()
     var _ID: String = ""
     var carInfo: Car = Car()
     var endAddress: String = ""
     var performanData: PerformanData = PerformanData()
     var route: CopyOnWriteArrayList<Route> = CopyOnWriteArrayList()
     var startAddress: String = ""
     var startTime: String = ""
     var month: String = ""
     var userInfo: User = User()
     var chartInfos:  CopyOnWriteArrayList<ChartInfo> = CopyOnWriteArrayList()

    companion object {

        val ins: TravelEntity
            get() = Inner.singleton
    }

    /**
     * Route, chartInfos, _ID and month are not reset here, so points and chart entries from a
     * previous trip remain.
     */
    fun clear() {
        averVelocity = 0f
        carInfo = Car()
        drivingTime = 0
        endAddress = ""
        mileage = 0f
        oilConsumption = 0f
        oilConsumptionH = 0f
        performanData = PerformanData()
        startAddress = ""
        startTime = ""
        userInfo = User()
    }

    /**
     * Serializes the whole object, including both lists, with Gson; if serialization throws, the
     * trace is printed and an empty string is returned.
     */
    fun toJson(): String {
        var json = ""
        try {
            json = Gson().toJson(this)

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return json
    }

    private object Inner {
        val singleton = TravelEntity()
    }
}
