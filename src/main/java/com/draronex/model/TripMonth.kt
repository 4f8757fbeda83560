/*
 * Holds one month's trip count, mileage total and oil-consumption figures that TripMessage fills
 * in.
 */
package com.draronex.model

data class TripMonth(
    var yearMonth: String,
    var drivingCount: Int,
    var odometer: Float,
    var monthOilConsumption: Float,
    var averOilConsumption: Float
)
