/*
 * Holds a stop's place ID, name, address and optional sequence. The location may be null and is
 * the only field that can change after construction.
 */
package com.rensatix.android.route.step

import com.google.android.gms.maps.model.LatLng

class StopInfo(private val placeID: String, private val name: String, private val address: String,
               private var location: LatLng?, private val sequence: Int?) {

    fun getAddress() = address

    fun getSequence() = sequence

    fun getLocation() = location

    fun getName() = name

    fun getPlaceId() = placeID

    fun setLocation(location: LatLng?) {
        this.location = location
    }
}
