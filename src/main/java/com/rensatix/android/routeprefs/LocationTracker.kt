package com.rensatix.android.routeprefs

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.widget.LinearLayout

import com.rensatix.android.fragments.TripPlannerFragment
import com.rensatix.android.route.step.RouteStep
import com.rensatix.android.route.step.StopInfo
import com.rensatix.android.routeprefs.TripPlannerPanelController.RouteOption
import com.rensatix.android.routeprefs.TripPlannerPanelController.TimeMode
import com.google.android.gms.maps.GoogleMap

/**
 * The trip planner's shared state: the chosen start and end places, the last device location, the
 * flags the fragment reads when it resumes, the route option and time with the Directions request
 * parameters they make, the planned trip's steps and summary row, and the fragment that shows them.
 * The @JvmField properties are plain static fields, so MainActivity can write them from Java.
 */
object LocationTracker {
    /** Set by MainActivity once the fragment is attached; tripsDisplay is the same fragment. */
    @JvmField var tripPlannerFragment: TripPlannerFragment? = null
    @JvmField var startStop: StopInfo? = null
    @JvmField var endStop: StopInfo? = null
    @JvmField var lastLocation: Location? = null
    @JvmField var mcontext: Context? = null
    /** Set by the search screen when a start or end place is chosen. */
    @JvmField var startChosen = false
    @JvmField var endChosen = false

    private var map: GoogleMap? = null
    private var option = RouteOption.BEST_ROUTE
    private var mode = TimeMode.NOW
    private var desiredTime = Pair(-1, -1)
    private var desiredSeconds: Long? = null
    private var tripSteps = ArrayList<RouteStep>()
    private var summaryLayout: LinearLayout? = null
    private val locationListener = LocationListener { location -> lastLocation = location }

    val tripsDisplay: TripPlannerFragment
        get() = tripPlannerFragment!!

    fun init(context: Context) {
        mcontext = context
    }

    /** Keeps lastLocation current from GPS; throws SecurityException without the permission. */
    @SuppressLint("MissingPermission")
    fun startUpdates() {
        val manager = mcontext!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000L, 10f, locationListener)
    }

    fun setMap(googleMap: GoogleMap) {
        map = googleMap
    }

    fun isStartPending() = startChosen

    /** A chosen end stays pending, so it can be planned again from wherever the start is now. */
    fun isEndPending() = endChosen

    /** Sets the start's flag only; the end's stays for commitPending. */
    fun setStartPending(pending: Boolean) {
        startChosen = pending
    }

    /** With no start place chosen, the current location, when known, becomes the pending start. */
    fun commitPending() {
        startChosen = lastLocation != null
    }

    fun routeOption() = option

    fun setRouteOption(routeOption: RouteOption) {
        option = routeOption
    }

    fun getOptionParams() = when (option) {
        RouteOption.BEST_ROUTE -> ""
        RouteOption.FEWER_TRANSFER -> "&transit_routing_preference=fewer_transfers"
        RouteOption.LESS_WALKING -> "&transit_routing_preference=less_walking"
    }

    fun timeMode() = mode

    fun setTimeMode(timeMode: TimeMode) {
        mode = timeMode
    }

    fun defaultTimeMode() = TimeMode.NOW

    /** (-1, -1) while no time of day is set. */
    fun timeOfDay() = desiredTime

    fun setTimeOfDay(hour: Int, minute: Int) {
        desiredTime = Pair(hour, minute)
    }

    /** The chosen time in epoch seconds, sent as the departure or arrival time. */
    fun setTimeSeconds(seconds: Long) {
        desiredSeconds = seconds
    }

    fun getTimeParams() = when {
        mode == TimeMode.NOW || desiredSeconds == null -> "departure_time=now"
        mode == TimeMode.ARRIVE -> "arrival_time=$desiredSeconds"
        else -> "departure_time=$desiredSeconds"
    }

    fun setTripModes(modes: ArrayList<RouteStep>) {
        tripSteps = modes
    }

    fun getTripModes() = tripSteps

    fun setTripOverviewLayout(layout: LinearLayout) {
        summaryLayout = layout
    }

    fun summaryView() = summaryLayout
}
