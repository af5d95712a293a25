/*
 * Plans a transit trip on a map and shows it in a sliding panel. Start and end stops, pending
 * flags, time options and the parsed step list live in LocationTracker, which onResume reads to
 * decide whether to fetch directions. fetchTripDirections sends a Volley GET to the Directions
 * endpoint, parses the first route's first leg into walk and transit steps, and hands them to
 * RouteOverlay for the map and to StepsAdapter for the detailed list. showTripOverview and
 * buildRouteViews lay out a one-row icon summary that fits a measured width in dp. The camera
 * moves to the agency once, after both the map and its view layout are ready.
 */
package com.rensatix.android.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest

import com.rensatix.android.RequestQueueHolder
import com.rensatix.android.activities.MainActivity
import com.rensatix.android.adapter.StepsAdapter
import com.rensatix.android.listeners.FragmentListener
import com.rensatix.android.model.Agency
import com.rensatix.android.route.step.RouteOverlay
import com.rensatix.android.route.step.RouteStep
import com.rensatix.android.route.step.StopInfo
import com.rensatix.android.route.step.TransitStep
import com.rensatix.android.route.step.WalkEndStep
import com.rensatix.android.route.step.WalkStartStep
import com.rensatix.android.route.step.WalkStep
import com.rensatix.android.routeprefs.LocationTracker
import com.rensatix.android.routeprefs.TripPlannerPanelController
import com.rensatix.android.util.AppUtils
import com.rensatix.android.visalia.R
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.analytics.FirebaseAnalytics
import com.sothree.slidinguppanel.SlidingUpPanelLayout

import java.math.BigDecimal
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONObject

/**
 * The host must be both an Activity and a FragmentListener, and initFromContext further needs it
 * to be MainActivity.
 */
class TripPlannerFragment : Fragment() {

    private lateinit var mContext: Context
    private lateinit var mMap: GoogleMap
    /**
     * Set in onMapReady; together with layoutReady it decides which of the two callbacks moves the
     * camera.
     */
    private var mapReady = false
    /**
     * Set only by the global layout listener, once the map view has a nonzero measured size.
     */
    private var layoutReady = false
    /**
     * Guards moveCameraToAgency so the camera is positioned at most once per fragment instance,
     * even when both ready callbacks reach it.
     */
    private var cameraMoved = false

    /**
     * Read from MainActivity in initFromContext; moveCameraToAgency reads it, so it must be set
     * before the map and layout are both ready, or the lateinit access throws.
     */
    private lateinit var agency: Agency

    //Sliding Layout Panel
    private lateinit var slidePanelLayout: SlidingUpPanelLayout
    /**
     * Null until setupPanel runs; every panel update below uses ?. and is skipped while it is
     * null.
     */
    private var tripPanel: TripPlannerPanelController? = null

    private var fragmentListener: FragmentListener? = null

    //Map Trip Summary
    var tripSummary: RouteOverlay? = null

    /**
     * Kept from onAttach so the response callbacks, and ErrorListener through getHostActivity, can
     * reach the host's progress bar.
     */
    private var hostActivity: Activity? = null



    companion object {
        /**
         * Takes no arguments; all trip state is read from LocationTracker, not from a Bundle.
         */
        fun create() : TripPlannerFragment {
            return TripPlannerFragment()
        }
    }

    /**
     * Base64-decodes the embedded string with the default flags and reads the bytes as UTF-8; the
     * result is sent as the key query parameter.
     */
    private fun getApiKey () : String {
        val encodedStringKey = ""
        val key = Base64.decode(encodedStringKey, Base64.DEFAULT)
        return String(key, StandardCharsets.UTF_8)
    }

    /**
     * Returns the shared LocationTracker end stop; null means no destination is set.
     */
    private fun getEndPoint(): StopInfo? {
        return LocationTracker.endStop
    }

    /**
     * Returns the shared LocationTracker start stop; null means the trip starts from the device
     * location.
     */
    private fun getStartPoint(): StopInfo? {
        return LocationTracker.startStop
    }

    /**
     * Returns without changes while not attached. The cast throws ClassCastException for any host
     * that is not MainActivity. setupPanel runs last because it reads mContext.
     */
    fun initFromContext() {
        val ctx = this.context
        if (ctx == null) {
            return
        }
        this.mContext = ctx
        this.agency = (ctx as MainActivity).agency
        this.setupPanel()
    }

    /**
     * The host must be an Activity that implements FragmentListener. Otherwise attaching
     * fails with a ClassCastException naming the context.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // This cast runs before the FragmentListener check, so a non-Activity context fails with a
        // plain ClassCastException.
        hostActivity = context as Activity
        try {
            fragmentListener = context as FragmentListener
        } catch (exp: ClassCastException) {
            throw ClassCastException("$context could not cast to FragmentListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // attachToRoot is false because the fragment manager adds the returned view itself.
        val view = inflater.inflate(R.layout.fragment_trip_planner, container, false)

        //Sliding Planner Panel
        slidePanelLayout = view.findViewById<View>(R.id.sliding_trip_planner_layout) as SlidingUpPanelLayout

        // slidePanelLayout is assigned first, so setupPanel works if the host reaches it from this
        // callback.
        fragmentListener?.onFragmentAttached(this)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // An existing child map fragment, such as one restored by the child fragment manager, is
        // reused instead of adding a second one.
        var mapFragment = childFragmentManager.findFragmentById(R.id.mapFragmentContainer) as SupportMapFragment?

        if(mapFragment == null) {

            mapFragment = SupportMapFragment.newInstance()

            val transaction = childFragmentManager.beginTransaction()
            transaction.replace(R.id.mapFragmentContainer, mapFragment)
            // commitNow runs the transaction immediately instead of scheduling it.
            transaction.commitNow()
        }

            // onMapReady and the layout listener can finish in either order; whichever sees the
            // other's flag set calls moveCameraToAgency, and cameraMoved stops a second move.
            mapFragment.getMapAsync(object : OnMapReadyCallback {
                override fun onMapReady(googleMap: GoogleMap) {
                    this@TripPlannerFragment.mMap = googleMap

                    // The map is handed to LocationTracker before the location layer is turned on.
                    LocationTracker.setMap(mMap)
                    enableMyLocation()

                    this@TripPlannerFragment.mapReady = true
                    val view =  mapFragment.view
                    if (view != null) {
                        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                            override fun onGlobalLayout() {
                                // Passes before measurement report a size of 0; the listener
                                // removes itself on the first sized pass, so it sets layoutReady
                                // once.
                                if (view.measuredWidth > 0 && view.measuredHeight > 0) {
                                    view.viewTreeObserver.removeOnGlobalLayoutListener(this)

                                    layoutReady = true
                                    if(mapReady) {
                                        moveCameraToAgency()
                                    }
                                }
                            }
                        })
                    }
                    // Moves the camera here too if layoutReady was already true when the map
                    // became ready.
                    if(layoutReady) {
                        moveCameraToAgency()
                    }
                }
        })
    }


    /**
     * Needs mContext and slidePanelLayout to be set, so it must run after onCreateView and the
     * assignment in initFromContext; calling it again replaces the controller.
     */
    fun setupPanel() {

        tripPanel = TripPlannerPanelController(mContext, slidePanelLayout)
        LocationTracker.init(this.mContext)
        tripPanel!!.updateStartLocationText()
    }

    /**
     * Jumps the camera without animation to the agency location at zoom 13.5.
     */
    private fun moveCameraToAgency() {
        if(this.cameraMoved) {
            return
        }
        this.cameraMoved = true

        val loc = agency.getLocation()
        val zoom = CameraUpdateFactory.newLatLngZoom(loc, 13.5f)
        mMap.moveCamera(zoom)
    }

    /**
     * Both location permissions are required; otherwise the my-location layer stays off, since the
     * Maps SDK throws SecurityException when it is enabled without permission.
     */
    fun enableMyLocation() {
        if (AppUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) && AppUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            mMap.isMyLocationEnabled = true
        }
    }

    /**
     * Each create method inflates a fresh view with no parent, so the root's layout_* attributes
     * are not applied, and the cast throws if the layout root is not a LinearLayout.
     */
    fun createOverviewContainer() : View {
        return layoutInflater.inflate(R.layout.trip_overview_container, null) as LinearLayout
    }

    fun createWalkingContainer() : View{
        return layoutInflater.inflate(R.layout.trip_overview_walking_container, null) as LinearLayout
    }

    fun createNextArrowContainer() : View {
        return layoutInflater.inflate(R.layout.trip_overview_next_arrow_container, null) as LinearLayout
    }

    fun createBusRouteContainer() : View {
        return layoutInflater.inflate(R.layout.trip_overview_bus_route_container, null) as LinearLayout
    }

    fun createMoreContainer() : View {
        return layoutInflater.inflate(R.layout.trip_overview_more_container, null) as LinearLayout
    }

    fun getHostActivity() = hostActivity


    @SuppressLint("NewApi")
    override fun onResume() {
        super.onResume()

        // The screen is logged under the class's simple name; context!! and activity!! throw if
        // onResume runs while detached.
        val analyticsInstance = FirebaseAnalytics.getInstance(this.context!!)
        analyticsInstance.setCurrentScreen(
            activity!!,
            TripPlannerFragment::class.java.simpleName,
            TripPlannerFragment::class.java.simpleName
        )

        //Check to ensure start stop is not null
        if (LocationTracker.isStartPending() && getStartPoint() != null) {

            // A pending start has its name shown and its flag cleared, so a later resume does not
            // set the label again.
            setEndpointText(TerminalPoint.START, getStartPoint()?.getName())
            tripPanel?.refreshStartShadow()
            LocationTracker.setStartPending(false)
        }

        // setStartPending(false) clears only the start's flag, so a chosen end is still pending below
        // when there is no start place and the trip is planned from the current location.
        if (LocationTracker.isEndPending() && getEndPoint() != null) {

            // Shows the destination name and tints the destination icon blue.
            setEndpointText(TerminalPoint.END, getEndPoint()?.getName())
            tripPanel?.destinationIcon?.setColorFilter(Color.parseColor("#005eac"))
            LocationTracker.setStartPending(false)
        }

        // With both stops set, a fetch runs on every resume after the progress bar is shown; both
        // response paths and ErrorListener hide it again.
        if (getStartPoint() != null && getEndPoint() != null) {
            hostActivity?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            tripPanel?.refreshStartShadow()

            fetchTripDirections()
        } else if (!LocationTracker.isStartPending() && LocationTracker.isEndPending() && getEndPoint() != null) {
            // With only an end chosen, commitPending runs and isStartPending is read again; the
            // fetch starts only if it now reports true, and the origin then falls back to the last
            // known device location.
            LocationTracker.commitPending()

            if (LocationTracker.isStartPending()) {
                hostActivity?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
                tripPanel?.updateStartLocationText()
                tripPanel?.refreshStartShadow()
                fetchTripDirections()
            }
        }
    }


    //Handles Search Fetching
    fun fetchTripDirections() {
        // Clears the previous trip's map overlay before the new request; tripSummary is replaced
        // only when a response parses.
        tripSummary?.clear()

        //Used with Directions API
        var origin : LatLng? = null
        val startStop = LocationTracker.startStop
        // With no start stop, the origin is the last device location; if that is null too, origin
        // stays null and formatLatLng sends an empty origin value.
        if(startStop == null) {
            val lastLocation = LocationTracker.lastLocation
            if (lastLocation != null) {
                origin = LatLng(lastLocation.latitude, lastLocation.longitude)
            }
        } else {

            origin = LocationTracker.startStop?.getLocation()
        }

        val trip_origin = formatLatLng(origin)

        val trip_destination = formatLatLng(LocationTracker.endStop?.getLocation())

        // Both strings are appended to the URL verbatim; no encoding is added here.
        val timeOptions = LocationTracker.getOptionParams()
        val desiredTime = LocationTracker.getTimeParams()

        //Used with Directions API
        val url = getDirectionsUrl() + "origin=" + trip_origin + "&destination=" + trip_destination + "&key=" + getApiKey() + timeOptions + "&mode=transit&" + desiredTime

        // Volley delivers the listener on the main thread, so the handler updates views directly.
        val tripDirections = object : StringRequest(
            Request.Method.GET, url,
            Response.Listener<String> { response ->
                var jObject = JSONObject(response)

                //Set Trip Summary Layout
                val routesArray = jObject.getJSONArray("routes")
                try {
                    // Only the first route and its first leg are used; an empty routes array makes
                    // getJSONObject(0) throw JSONException, which the catch below turns into the
                    // error panel.
                    val legsArray = routesArray.getJSONObject(0).getJSONArray("legs")
                    val detailedSteps = legsArray.getJSONObject(0).getJSONArray("steps")
                    val allSteps = ArrayList<RouteStep>()
                    //Construct the detailed steps in respective steps
                    for(i in 0 until detailedSteps.length()) {
                        // A step without travel_mode throws here and also ends in the catch.
                        val travelMode = detailedSteps.getJSONObject(i).getString("travel_mode")
                        val routeStep = parseStep(travelMode, detailedSteps, i)
                        // Modes other than TRANSIT and WALKING parse to null and are left out of
                        // the step list.
                        if(routeStep != null) {
                            allSteps.add(routeStep)
                        }
                    }

                    // Stores allSteps in LocationTracker; buildRouteViews and addViews then read
                    // the steps back from there by index.
                    showTripOverview(legsArray, allSteps)

                    val arrivalTimeText = estimateArrivalTime(legsArray)
                    // The DESTINATION row gets the same arrival text as the panel summary.
                    val tripSteps = buildTripSteps(allSteps, arrivalTimeText)


                    // The overlay is drawn from the full list, including the start, transfer and
                    // destination rows.
                    tripSummary = RouteOverlay(mContext, tripSteps, mMap)

                    // A one-column grid lays rows out like a vertical list, and returning false
                    // from canScrollVertically stops the recycler from scrolling on its own.
                    val tripsLayoutManager = object : GridLayoutManager(mContext, 1) {
                        override fun canScrollVertically(): Boolean {
                            return false
                        }
                    }

                    tripPanel?.tripsDetailRecyclerView?.layoutManager = tripsLayoutManager

                    tripPanel?.tripsDetailRecyclerView?.adapter =
                        StepsAdapter(tripSteps)

                    tripSummary?.draw()
                    tripPanel?.updateDepartureTimeText()
                    tripPanel?.setPanelHeightAndTouch(mContext.resources
                        .getDimension(R.dimen.slide_panel_result_height)
                        .toInt(), true)

                    tripPanel?.setSwapButtonVisible(true)

                    // An expanded panel gets the trips layout attached now; otherwise the options
                    // row is shown.
                    if(tripPanel?.tripPlannerPanel?.panelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                        val tripsIconContainer = tripPanel?.tripsIconContainer
                        if (tripsIconContainer != null) {
                            tripPanel?.attachTripsLayout(tripsIconContainer)
                        }
                    } else {
                        tripPanel?.setOptionsVisible(true)
                    }

                    //Modifies copyright data text
                    tripPanel?.tripPlannerPanel?.findViewById<TextView?>(R.id.map_data)?.text = routesArray.getJSONObject(0).getString("copyrights")

                    //Remove progress bar
                    getHostActivity()?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE

                    //Remove progress and show section overview
                    tripPanel?.showOverviewSection()


                } catch (e : Exception) {
                    // Any exception while parsing or laying out lands here: the panel gets the
                    // error height and locks touch, the overview is hidden (INVISIBLE keeps its
                    // space), and the user is asked to pick another time.
                    println("Could not get complete trip with error " + e)
                    tripPanel?.setPanelHeightAndTouch(mContext.resources.getDimension(R.dimen.slide_panel_error_height).toInt(), true)
                    tripPanel?.tripPlannerPanel?.setTouchEnabled(false)
                    tripPanel?.setOptionsVisible(true)
                    tripPanel?.sectionOverview?.visibility = View.INVISIBLE
                    Toast.makeText(mContext, "No trip available. Select a different time.", Toast.LENGTH_LONG).show()

                    //Remove progress bar
                    getHostActivity()?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE

                    tripPanel?.updateDepartureTimeText()
                }
            },
            ErrorListener
        ) {}

        // The request goes on the queue from RequestQueueHolder and runs asynchronously; one of
        // the two listeners above handles the outcome.
        val requestQueue = RequestQueueHolder.getInstance(mContext).getRequestQueue()
        requestQueue.add(tripDirections)
    }

    /**
     * allSteps is the raw JSON steps array. The fields every step shares are read first, so a step
     * missing distance, duration, either location or polyline.points throws JSONException before
     * its mode is checked.
     */
    fun parseStep(travelMode : String, allSteps : JSONArray, index : Int) : RouteStep? {
        val distanceObject = allSteps.getJSONObject(index).getJSONObject("distance")
        val durationObject = allSteps.getJSONObject(index).getJSONObject("duration")
        val endStopLatitude = allSteps.getJSONObject(index).getJSONObject("end_location").getDouble("lat")
        val endStopLongitude = allSteps.getJSONObject(index).getJSONObject("end_location").getDouble("lng")
        val endLocation = LatLng(endStopLatitude, endStopLongitude)

        val startStopLatitude = allSteps.getJSONObject(index).getJSONObject("start_location").getDouble("lat")
        val startStopLongitude = allSteps.getJSONObject(index).getJSONObject("start_location").getDouble("lng")
        val startLocation = LatLng(startStopLatitude, startStopLongitude)

        val encodedPath = allSteps.getJSONObject(index).getJSONObject("polyline").getString("points")

        when(travelMode) {
            "TRANSIT" -> {
                val lineObject = allSteps.getJSONObject(index).getJSONObject("transit_details")
                return TransitStep(
                    lineObject,
                    travelMode,
                    encodedPath,
                    distanceObject,
                    durationObject,
                    endLocation,
                    startLocation
                )
            }
            "WALKING" -> {
                // A walking step holds its own nested steps array, which is handed to WalkStep
                // whole.
                val stepsObject = allSteps.getJSONObject(index).getJSONArray("steps")
                return WalkStep(
                    stepsObject,
                    travelMode,
                    encodedPath,
                    distanceObject,
                    durationObject,
                    endLocation,
                    startLocation
                )
            }
            else -> {
                return null
            }


        }

    }

    /**
     * Example: Walk, Transit, Transit, Walk becomes STARTING, Walk, Transit, TRANSFER, Transit,
     * Walk, DESTINATION; a TRANSFER row goes only between two adjacent TransitSteps.
     */
    fun buildTripSteps(steps: ArrayList<RouteStep>, arrivalTimeText : String) : ArrayList<RouteStep> {
        //Add transfer steps
        val tripSteps = ArrayList<RouteStep>()
        // With no start stop the trip starts at "your location", where its first step starts.
        val startStop = LocationTracker.startStop ?: StopInfo("", mContext.getString(R.string.your_location), "", steps[0].startLocation, null)
        // The end stop must be set, and both stops need a name, address and location, or the !!
        // throws. Inside the directions callback, that throw is caught and the panel shows its
        // error state.
        val startStopName = startStop?.getName()!!
        val startStopAddress = startStop.getAddress()!!
        val startStopLatLng = startStop.getLocation()!!
        tripSteps.add(WalkStartStep("STARTING", startStopName, startStopAddress, startStopLatLng))
        steps.forEachIndexed { index, routeStep ->
            tripSteps.add(routeStep)
            // The last step has no successor, so this check keeps steps[index+1] in range.
            if(index != steps.size - 1) {
                val nextStep = steps[index+1]
                if(routeStep is TransitStep && nextStep is TransitStep) {
                    tripSteps.add(RouteStep("TRANSFER"))
                }
            }
        }
        val endStop = LocationTracker.endStop
        val endStopName = endStop?.getName()!!
        val endStopAddress = endStop.getAddress()!!
        val endStopLatLng = endStop.getLocation()!!
        // arrivalTimeText comes from estimateArrivalTime and can be "N/A".
        tripSteps.add(WalkEndStep("DESTINATION", endStopName, endStopAddress, endStopLatLng, arrivalTimeText))

        return tripSteps

    }

    /**
     * Both offsets are taken at the current instant, including any daylight saving in effect now,
     * not at the arrival time.
     */
    fun hasSameOffset(originZone: TimeZone, otherZone: TimeZone) : Boolean {
        val mCalendar = GregorianCalendar.getInstance(originZone)
        val newZoneCalendar = GregorianCalendar.getInstance(otherZone)

        val oldZoneOffset = originZone.getOffset(mCalendar.timeInMillis)
        val newZoneOffset = otherZone.getOffset(newZoneCalendar.timeInMillis)
        return if (oldZoneOffset == newZoneOffset) {
            true
        } else false
    }

    /**
     * The base time is now, or today at the hour and minute from LocationTracker.timeOfDay when
     * neither is -1; seconds are kept from now. Example: 8:15 with 1800 seconds gives "8:45 AM".
     * The result is formatted in the device time zone.
     */
    fun formatDepartureTime(durationInSeconds : Long) : String {
        val calendar = GregorianCalendar.getInstance()
        val desiredTime = LocationTracker.timeOfDay()
        var hour = desiredTime.first
        var minutes = desiredTime.second
        var currentTime = calendar.timeInMillis
        if(hour != -1 && minutes != -1) {
            calendar.set(Calendar.HOUR_OF_DAY, hour)
            calendar.set(Calendar.MINUTE, minutes)
            currentTime = calendar.timeInMillis
        }

        val formatTime = SimpleDateFormat("h:mm a", Locale.US)
        // Dividing by 1000 drops the milliseconds, so the sum is done in whole seconds.
        val epochTime = (currentTime / 1000) + durationInSeconds
        val epochTimeMillis = epochTime*1000
        return formatTime.format(Date(epochTimeMillis))
    }

    /**
     * Returns "N/A" when the leg lacks the needed fields or any step throws; the exception is
     * printed, not rethrown.
     */
    fun estimateArrivalTime(legsArray : JSONArray) : String {
        var arrivalTimeText = "N/A"
        try {
            val durationObject = legsArray.getJSONObject(0).getJSONObject("duration")
            // With arrival_time, its value is read as epoch seconds and time_zone as a zone id;
            // without it, the arrival is estimated from the leg's duration through
            // formatDepartureTime.
            if(legsArray.getJSONObject(0).has("arrival_time")) {
                val arrivalTimeObject = legsArray.getJSONObject(0).getJSONObject("arrival_time")
                val arrivalTimeValue = arrivalTimeObject?.getLong("value")
                val arrivalTimeObjectZone = legsArray.getJSONObject(0).getJSONObject("arrival_time")
                val arrivalTimeZone = arrivalTimeObjectZone?.getString("time_zone")

                val cal = GregorianCalendar.getInstance()
                val format = SimpleDateFormat("h:mm a", Locale.US)
                val currentZone = cal.timeZone
                // TimeZone.getTimeZone returns GMT for an id it does not recognise.
                val destinationZone = TimeZone.getTimeZone(arrivalTimeZone)

                if(arrivalTimeValue != null) {
                    var arrivalTimeDate : Date? = null

                    // If the device and destination zones have the same current offset, the time
                    // is shown as "h:mm a" in the device zone; otherwise the pattern adds the zone
                    // name and formats in the destination zone.
                    if(hasSameOffset(currentZone, destinationZone)) {
                        arrivalTimeDate = Date(arrivalTimeValue*1000)
                    } else {
                        val pattern = "h:mm a (z)"

                        format.applyPattern(String.format(pattern))
                        format.timeZone = TimeZone.getTimeZone(arrivalTimeZone)

                        arrivalTimeDate = Date(arrivalTimeValue*1000)
                    }

                    //Add labels for incorrect arrivals
                    val currentDay = SimpleDateFormat("(EEE)", Locale.US)
                    // Both day formatters use the device default zone, so the weekday comparison
                    // is made as seen on the device, even when the time itself is shown in the
                    // destination zone; when the days differ, a label such as "(Tue)" is appended.
                    val arrivalTimeDay = SimpleDateFormat("(EEE)", Locale.US)
                    val formattedArrivalDay = arrivalTimeDay.format(arrivalTimeDate)
                    val formattedCurrentDay = currentDay.format(cal.time)
                    if(formattedCurrentDay != formattedArrivalDay) {
                        arrivalTimeText = String.format(format.format(arrivalTimeDate) + " " + formattedArrivalDay)
                    } else {
                        arrivalTimeText = format.format(arrivalTimeDate)
                    }
                }

            } else {
                val durationValue = durationObject.getLong("value")
                arrivalTimeText = formatDepartureTime(durationValue)
            }
        } catch (exception : Exception) {
            println("Exception in estimatedArrivalTime with error: $exception")
        }
        return arrivalTimeText
    }

    /**
     * Widths come from the measured size of section_overview, so this only works after the panel
     * has been laid out; a width of 0 leaves no room for route icons.
     */
    fun showTripOverview(legsArray: JSONArray, tripModes: ArrayList<RouteStep>) {
        // Stores the steps first; buildRouteViews and addViews read them from LocationTracker.
        LocationTracker.setTripModes(tripModes)
        val overviewLayout = createOverviewContainer() as LinearLayout
        val totalDurationContainer = slidePanelLayout.findViewById<RelativeLayout>(R.id.total_trip_duration_container)
        val tripsIconContainer = slidePanelLayout.findViewById<RelativeLayout>(R.id.tripOverViewRelativeContainer)
        // Set here from the container's current width, then set again below once the row width is
        // known.
        tripPanel?.setTripsContainerWidth(tripsIconContainer.width)

        val arrivalTimeText = estimateArrivalTime(legsArray)
        // The estimated_arrival string, with " · " appended, is used as the format pattern for the
        // arrival text.
        val estimatedArrivalFormat = mContext.resources.getString(R.string.estimated_arrival) + " \u00b7 "
        val estimatedArrivalText = String.format(estimatedArrivalFormat, arrivalTimeText)
        tripPanel?.estimatedArrivalText?.text = estimatedArrivalText

        // Cleared first, so a repeated search does not stack duration views.
        totalDurationContainer.removeAllViews()
        val durationText = legsArray.getJSONObject(0).getJSONObject("duration").getString("text")
        val durationView = createTextView()
        durationView.typeface = Typeface.DEFAULT_BOLD
        durationView.setTextColor(Color.parseColor("#121212"))
        durationView.text = durationText
        tripPanel?.estimatedDurationText?.text = durationText
        val durationWidth = measureTextWidth(durationView)
        totalDurationContainer.addView(durationView)

        val sectionOverviewWidth = slidePanelLayout.findViewById<RelativeLayout>(R.id.section_overview).measuredWidth.toFloat()
        val sectionOverviewWidthDp = pxToDp(sectionOverviewWidth, mContext).toInt()
        val moreIconWidth = measureImageWidth(createMoreContainer().findViewById<ImageView>(R.id.moreIcon))
        // Example: a 360 dp section with 16 dp trip_overview_sides gives 328 dp; with a 24 dp more
        // icon the trips container gets 304, and a 60 dp duration leaves 244 for route icons.
        val availableWidth = sectionOverviewWidthDp - 2 * pxToDp(mContext.resources.getDimension(R.dimen.trip_overview_sides), mContext).toInt()
        // Space left for the route icons once the duration text and the "more" icon are placed
        val containerWidth = availableWidth - durationWidth - moreIconWidth
        tripPanel?.setTripsContainerWidth(availableWidth - moreIconWidth)

        val routeViews = buildRouteViews(containerWidth)
        // routeViews.second is the summed width of all steps, and addViews starts from it when
        // deciding whether route names fit.
        addViewsToLayout(overviewLayout, routeViews.first, containerWidth, routeViews.second)
        tripsIconContainer.removeAllViews()
        tripsIconContainer.addView(overviewLayout)
        // The finished row is also kept in LocationTracker.
        LocationTracker.setTripOverviewLayout(overviewLayout)
    }

    /**
     * Widths are summed in dp in step order. A walk or transit step that would reach
     * containerWidth is replaced by the "more" icon, but its width is still added, so every later
     * step is over as well; a "more" icon is not queued right after another. Returns each view
     * with its step index, plus the final summed width.
     */
    fun buildRouteViews (containerWidth: Int) : Pair<ArrayList<Pair<View, Int>>, Int> {
        val tripModes = LocationTracker.getTripModes()
        val viewsToBeAdded = ArrayList<Pair<View, Int>>()
        var currentWidth = 0
        tripModes.forEachIndexed { index, step ->
            when(step) {
                is WalkStep -> {
                    val walkingContainer = createWalkingContainer()

                    val walkingIcon = walkingContainer.findViewById<ImageView>(R.id.walkingIcon)
                    val walkingIconWidth = measureImageWidth(walkingIcon)
                    val walkingWidthCount = currentWidth + walkingIconWidth

                    // Seconds become whole minutes through Math.rint, which rounds halves to even:
                    // 150 s shows 2 and 210 s shows 4.
                    val durationValueMins = (Math.rint(tripModes[index].duration?.getLong("value")?.div(60.0)!!).toInt())
                    val walkingCount = walkingContainer.findViewById<TextView>(R.id.walkingCount)
                    walkingCount.text = durationValueMins.toString()


                    val walkingTextWidth = measureTextWidth(walkingContainer.findViewById<TextView>(R.id.walkingCount))
                    val newWalkingWidth = walkingWidthCount + walkingTextWidth
                    currentWidth = newWalkingWidth
                    if(newWalkingWidth < containerWidth ) {
                        viewsToBeAdded.add(Pair(walkingContainer, index))
                    } else if (viewsToBeAdded.lastOrNull()?.first?.findViewById<View>(R.id.moreIcon) == null) {
                        viewsToBeAdded.add(Pair(createMoreContainer(), index))
                    }

                }
                is TransitStep -> {
                    val busContainer : LinearLayout = createBusRouteContainer() as LinearLayout
                    // The route name is removed, so only the bus icon counts here; addViews adds a
                    // name back when the width allows.
                    busContainer.removeView(busContainer.findViewById(R.id.bus_route_name))
                    val busRouteIcon = busContainer.findViewById<ImageView>(R.id.left_bus_icon)
                    val busRouteIconWidth = measureImageWidth(busRouteIcon)
                    val busRouteIconTotal = currentWidth + busRouteIconWidth
                    currentWidth = busRouteIconTotal
                    if(busRouteIconTotal < containerWidth) {
                        viewsToBeAdded.add(Pair(busContainer, index))
                    } else if (viewsToBeAdded.lastOrNull()?.first?.findViewById<View>(R.id.moreIcon) == null) {
                        viewsToBeAdded.add(Pair(createMoreContainer(), index))
                    }
                }
            }
            // An arrow follows every step but the last and is paired with the preceding step's
            // index.
            if(index != tripModes.size - 1) {
                val nextRouteContainer = createNextArrowContainer()
                val nextArrowIcon = nextRouteContainer.findViewById<ImageView>(R.id.nextRouteArrow)
                val nextArrowIconWidth = measureImageWidth(nextArrowIcon)
                val nextArrowIconTotal = currentWidth + nextArrowIconWidth
                currentWidth = nextArrowIconTotal

                if(nextArrowIconTotal < containerWidth) {
                    viewsToBeAdded.add(Pair(nextRouteContainer, index))
                } else {
                    // When the arrow would overflow and more than three views are queued, the last
                    // queued view is removed and no arrow is added.
                    if(viewsToBeAdded.size > 3) {
                        viewsToBeAdded.removeAt(viewsToBeAdded.size - 1)
                    }
                }
            }
        }

        return Pair(viewsToBeAdded, currentWidth)
    }

    fun addViewsToLayout(layout : LinearLayout, viewsToBeAdded: ArrayList<Pair<View,Int>>, containerWidth: Int, currentWidth: Int) {
        layout.addViews(viewsToBeAdded, containerWidth, currentWidth)
    }

    /**
     * The width starts from the total returned by buildRouteViews, and each route name that fits
     * adds to it. Example: with containerWidth 244 and a total of 180, a 40 dp name gives 220 and
     * is shown; a next 30 dp name would reach 250 and is left off.
     */
    fun LinearLayout.addViews(viewsToBeAdded: ArrayList<Pair<View, Int>>, containerWidth: Int, currentWidth: Int) {
        var currentWidthCopy = currentWidth
        viewsToBeAdded.forEach {
            val item = it.first
            // Views are detached from any earlier parent first, because addView throws
            // IllegalStateException for a view that already has one.
            if (item.parent != null) {
                (item.parent as LinearLayout).removeView(item)
            }
            val correspondingItemPosition = it.second

            if (item is LinearLayout && item.id == R.id.busRouteContainer)  {
                // A fresh bus container is inflated only to take its route-name TextView, which is
                // detached so it can be placed in item.
                val busContainer : LinearLayout = createBusRouteContainer() as LinearLayout
                val busRouteName = busContainer.findViewById<TextView>(R.id.bus_route_name)
                busContainer.removeView(busRouteName)
                // The second value of the pair indexes into the step list stored in
                // LocationTracker.
                val busStep = (LocationTracker.getTripModes()[correspondingItemPosition])
                if(busStep is TransitStep) {
                    val lineProperties = busStep.getLineProperties()
                    // backgroundTintList needs API 21; below that, the name keeps the background
                    // from its layout.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (lineProperties.containsKey("color")) {
                            // Color.parseColor throws IllegalArgumentException for a value it
                            // cannot parse.
                            busRouteName.backgroundTintList = ColorStateList.valueOf(Color.parseColor(lineProperties["color"]))
                        }
                    }
                    busRouteName.text = lineProperties["bus_name"]
                    if (lineProperties.containsKey("text_color")) {
                        busRouteName.setTextColor(Color.parseColor(lineProperties["text_color"]))
                    }
                }

                val busRouteNameWidth = measureTextWidth(busRouteName)
                val busRouteNameTotal = currentWidthCopy + busRouteNameWidth
                if(busRouteNameTotal < containerWidth) {
                    currentWidthCopy = busRouteNameTotal
                    item.addView(busRouteName)
                }
            }

            //Add modified item
            this.addView(item)

        }
    }

    /**
     * Converts the drawable's intrinsic width from px to dp, truncated to an Int.
     */
    private fun measureImageWidth(view: ImageView) : Int {
        val routeIcon = view.drawable
        val routeIconIntrinsicWidth = routeIcon.intrinsicWidth
        return pxToDp(routeIconIntrinsicWidth.toFloat(), mContext).toInt()
    }

    private fun pxToDp(px: Float, context: Context): Float {
        // densityDpi divided by 160 is the px-per-dp factor: at 480 dpi, 90 px is 30 dp.
        return px / (context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
    }

    /**
     * getTextBounds gives the tight ink bounds of the glyphs, which can be slightly narrower than
     * the advance width; the result is in dp.
     */
    private fun measureTextWidth(view: TextView) : Int {
        val bounds = Rect()
        val text = view.text.toString()
        view.paint.getTextBounds(text, 0, view.text.length, bounds)
        return pxToDp(bounds.width().toFloat(), mContext).toInt()
    }

    fun formatLatLng(latLng : LatLng?) : String {
        if(latLng == null) {
            return ""
        }
        // Building a BigDecimal from the Double's string prints without an exponent: 1.0E-5
        // becomes "0.000010". A null LatLng gives an empty string.
        val latitude = BigDecimal(latLng.latitude.toString()).toPlainString()
        val longitude = BigDecimal(latLng.longitude.toString()).toPlainString()

        return "$latitude,$longitude"
    }

    private fun getDirectionsUrl() : String {
        // Reads a JVM system property, falling back to the Directions JSON endpoint; the base ends
        // in "?", so the query parameters follow directly.
        return System.getProperty("visalia.directionsBaseUrl", "https://maps.googleapis.com/maps/api/directions/json?")
    }

    /**
     * Network and HTTP failures are logged, take the progress bar down and are told to the user.
     */
    private object ErrorListener : Response.ErrorListener {
        /**
         * One object serves every request. It finds the fragment through
         * LocationTracker.tripPlannerFragment, and if that or its host is null, no progress bar is
         * hidden and no toast is shown.
         */
        override fun onErrorResponse(error: VolleyError?) {
            println("Trip Direction error with $error")
            val activity = LocationTracker.tripPlannerFragment?.getHostActivity()
            activity?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            if (activity != null) {
                Toast.makeText(activity, R.string.connection_error, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Text size 23 is in sp; the height is forced to textview_size in px, and the view is centred
     * vertically in a RelativeLayout.
     */
    private fun createTextView() : TextView {
        val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE)
        val textView = TextView(this.mContext)
        textView.layoutParams = layoutParams
        textView.layoutParams.height = mContext.resources.getDimension(R.dimen.textview_size).toInt()
        textView.setTextSize(23f)
        return textView
    }

    private fun setEndpointText(terminalPoint: TerminalPoint, text: String?) {

        // A null or empty name is ignored, so the label keeps its previous text and colour.
        if(text == null || text.isEmpty()) return

        when(terminalPoint) {
            TerminalPoint.START -> {
                tripPanel?.startDestinationText?.text = text
                tripPanel?.startDestinationText?.setTextColor(Color.parseColor("#121212"))
            }
            TerminalPoint.END -> {
                tripPanel?.endDestinationText?.text = text
                tripPanel?.endDestinationText?.setTextColor(Color.parseColor("#121212"))
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
