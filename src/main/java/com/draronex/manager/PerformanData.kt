package com.draronex.manager

/**
 * A trip's peaks, stored in the performanData table under the trip's _ID.
 */
class PerformanData {
    var maxRouteSpeed: Float = 0f
    var maxTemperature: Float = 0f
    var maxVelocity: Float = 0f
}
