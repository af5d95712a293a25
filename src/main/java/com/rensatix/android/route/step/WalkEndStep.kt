/*
 * Marks the final walking leg with the destination's name, address, optional detail and end
 * location. Its polyline is empty, and its distance, duration and start location are null.
 */
package com.rensatix.android.route.step

import com.google.android.gms.maps.model.LatLng

class WalkEndStep(travel_mode: String, private val name: String, private val address: String,
                  end_location: LatLng, private val detail: String?) : RouteStep(travel_mode, "", null, null, end_location, null) {

    fun getName() = name

    fun getDetail() = detail

    fun getAddress() = address

}
