package com.draronex.manager

/**
 * One point of a trip's route, stored in the route table under the trip's _ID.
 */
class Route {
    var latitude: Double = 0.0
    var longitude: Double = 0.0
}
