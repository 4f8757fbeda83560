package com.draronex.msg

import android.location.Location
import android.location.LocationListener

/**
 * The listener PermissionMessage hands LocationUtils: tells the page, through the onWork channel,
 * whether a location is ready.
 */
class PermissionLocationHelper : LocationListener {

    override fun onLocationChanged(location: Location) {
        PermissionMessage.setPrepareState(true)
    }

    override fun onProviderDisabled(provider: String) {
        PermissionMessage.setPrepareState(false)
    }
}
