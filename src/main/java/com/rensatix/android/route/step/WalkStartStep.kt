/*
 * Marks the first walking leg with the origin's name, address and start location. Its polyline is
 * empty, and its distance, duration and end location are null.
 */
package com.rensatix.android.route.step

import com.google.android.gms.maps.model.LatLng

class WalkStartStep(travel_mode: String, private val name: String, private val address: String,
                    start_location: LatLng) : RouteStep(travel_mode, "", null, null, null, start_location) {

    fun getAddress() = address

    fun getName() = name

}
