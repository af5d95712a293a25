/*
 * Walking leg of a route; it passes the mode, points string, distance, duration and end and start
 * locations to RouteStep, and RouteOverlay draws its path dashed.
 */
package com.rensatix.android.route.step

import com.google.android.gms.maps.model.LatLng
import org.json.JSONArray
import org.json.JSONObject

class WalkStep (
    steps: JSONArray,
    travelMode: String,
    points: String,
    distance: JSONObject,
    duration: JSONObject,
    endLocation: LatLng,
    startLocation: LatLng
) : RouteStep (
    travelMode,
    points,
    distance,
    duration,
    endLocation,
    startLocation
)
