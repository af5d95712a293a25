/*
 * Lets the user choose the start or end point of a trip, either by typing into a field that asks
 * the Places autocomplete service for matches or by picking from a short saved history kept for
 * each panel. createIntent packs the agency colour, title and panel into the intent, and onCreate
 * must read them before the theme is set and super.onCreate runs. Each keystroke sends a
 * predictions request, biased to configured bounds, whose answer fills the results list. Tapping a
 * result or a history entry fetches its coordinates, stores the stop in LocationTracker, saves new
 * picks to SharedPreferences and closes the screen. The text watcher and the visibility helpers
 * swap the results list, the history list and the current-location row depending on whether the
 * field is empty and which panel is shown.
 */
package com.rensatix.android.activities

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.util.LayoutDirection
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rensatix.android.AppConfig
import com.rensatix.android.adapter.SuggestedPlacesAdapter
import com.rensatix.android.fragments.TerminalPoint
import com.rensatix.android.route.step.StopInfo
import com.rensatix.android.routeprefs.LocationTracker
import com.rensatix.android.util.AppUtils
import com.rensatix.android.visalia.R
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.model.RectangularBounds
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.FetchPlaceResponse
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.android.libraries.places.api.net.PlacesClient
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type
import java.nio.charset.StandardCharsets

/**
 * Serves as the click listener of the live-results adapter and the select listener of the history
 * adapter; both callbacks end in fetchPlaceAndSelect and differ only in whether the pick is added
 * to history.
 */
class TripPlannerStartingSearchActivity : AppCompatActivity(), SuggestedPlacesAdapter.PlaceClickListener,
    SuggestedPlacesAdapter.PlaceSelectListener {

    /**
     * Copied from the launching intent in onCreate; every panel check afterwards reads PANEL_STATE
     * from this bundle.
     */
    private var extras: Bundle? = null
    /**
     * Holds live predictions and reports taps through onPlaceClick; historyAdapter holds saved
     * stops (built with true) and reports through onPlaceSelect.
     */
    private lateinit var searchAdapter: SuggestedPlacesAdapter
    private lateinit var historyAdapter: SuggestedPlacesAdapter
    /**
     * Assigned as a side effect of initPlacesSession, together with the session token shared by
     * every predictions request of this activity.
     */
    private lateinit var placesClient: PlacesClient
    private lateinit var sessionToken: AutocompleteSessionToken
    private lateinit var preference: SharedPreferences
    /**
     * Set only when the current-location row is tapped.
     */
    private var locationManager: LocationManager? = null

    /**
     * Latest accepted autocomplete answer, replaced whole on each success and read only through
     * the suggestions getter.
     */
    private var predictions: List<AutocompletePrediction> = emptyList()
    private var searchResults: ArrayList<StopInfo> = arrayListOf()
    /**
     * Loaded with at most five entries; addToHistory prepends to this same list, so the stored
     * JSON can hold more, and the next load trims it again.
     */
    private var historyList: ArrayList<StopInfo> = arrayListOf()

    private val activityTitle: String?
        get() = extras?.getString("ACTIVITY_TITLE")

    /**
     * Null until LocationTracker has a fix; it is handed to setOrigin, so predictions are measured
     * from the user's position when one is known.
     */
    private val currentLatLng: LatLng?
        get() {
            val location: Location? = LocationTracker.lastLocation
            return if (location != null) {
                LatLng(location.latitude, location.longitude)
            } else null
        }

    /**
     * Rebuilt on every read by mapping each prediction to a StopInfo made of its place id, primary
     * text, secondary text and distance. No coordinates are set here; those arrive later through
     * setLocation in fetchPlaceAndSelect.
     */
    private val suggestions: ArrayList<StopInfo>
        get() {
            val suggestions = arrayListOf<StopInfo>()

            for (prediction in predictions) {
                suggestions.add(
                    StopInfo(
                        prediction.placeId,
                        prediction.getPrimaryText(null).toString(),
                        prediction.getSecondaryText(null).toString(),
                        null,
                        prediction.distanceMeters
                    )
                )

                System.out.println(prediction.getPrimaryText(null).toString())
            }

            return suggestions
        }

    /**
     * Always limits results to the US and uses the current position as origin. A location bias is
     * added only when both north_east and south_west settings are present, each as "lat,lng". For
     * example "36.5,-119.2" splits into first 36.5 and last -119.2. A value without a comma uses
     * its single number as both latitude and longitude.
     */
    fun buildPredictionsRequest(query: String, sessionToken: AutocompleteSessionToken): FindAutocompletePredictionsRequest {
        val requestBuilder = FindAutocompletePredictionsRequest.builder()
        requestBuilder
            .setCountry("US")
            .setSessionToken(sessionToken)
            .setQuery(query)
            .setOrigin(currentLatLng)

        if (AppConfig.settings.isNotEmpty()) {
            val northeastBoundString = AppConfig.settings["north_east"]
            val southwestBoundString = AppConfig.settings["south_west"]
            if (northeastBoundString?.isNotEmpty() == true && !southwestBoundString.isNullOrBlank()) {
                val northeastBound = northeastBoundString.split(",").run {
                    LatLng(first().toDouble(), last().toDouble())
                }
                val southwestBound = southwestBoundString.split(",").run {
                    LatLng(first().toDouble(), last().toDouble())
                }
                // RectangularBounds takes the south-west corner first, so the order here is the
                // reverse of the settings' reading order.
                val bounds = RectangularBounds.newInstance(southwestBound, northeastBound)
                requestBuilder.setLocationBias(bounds)
            }
        }

        return requestBuilder.build()
    }

    /**
     * Sends one request per text change, with no delay, so several requests can be in flight at
     * once; the success check below keeps only the answer that matches the current text.
     */
    private fun createSearchWatcher(): TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            val query = s.toString()
            val predictionsRequest = buildPredictionsRequest(query, sessionToken)

            val predictionsResponse = placesClient.findAutocompletePredictions(predictionsRequest)
            predictionsResponse.addOnSuccessListener {
                // s is the field's live text: an answer to an older query is dropped.
                if (it != null && query == s.toString()) {
                    predictions = it.autocompletePredictions
                    searchAdapter.setPlaces(suggestions)
                }
            }
            predictionsResponse.addOnFailureListener { exception ->
                exception.printStackTrace()
                println(exception.message)
            }
            // Runs after success and failure alike and checks the field's text at completion time,
            // not the query sent. Non-empty text shows results and hides the location row; empty
            // text brings back history.
            predictionsResponse.addOnCompleteListener {
                if (s.toString().isNotEmpty()) {
                    updateResultsVisibility(true)
                    updateLocationVisibility(false)
                } else {
                    //only the start panel shows the location button again
                    if (!isEndPanel()) updateLocationVisibility(true)
                    updateResultsVisibility(false)
                }
            }
        }

        override fun afterTextChanged(s: Editable?) {
            //for end panel hide location button altogether
            if (isEndPanel()) updateLocationVisibility(false)
        }
    }

    /**
     * Re-reads PANEL_STATE from the extras on every call and compares it by identity with
     * TerminalPoint.END.
     */
    fun isEndPanel(): Boolean {
        val panelState = extras?.getSerializable("PANEL_STATE") as TerminalPoint
        return panelState === TerminalPoint.END
    }

    /**
     * Stores the GPS provider's cached fix, which may be null, in LocationTracker and starts its
     * updates. If location permission is missing, the SecurityException skips both steps and only
     * a message is printed.
     */
    fun fetchLastKnownLocation() {
        try {
            locationManager = this.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val lastLocation = locationManager!!.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            LocationTracker.lastLocation = lastLocation
            LocationTracker.startUpdates()
        } catch (e: SecurityException) {
            println("My location couldn't be found")
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Orientation and theme are both decided before super.onCreate so that the first inflation
        // already uses them.
        if (resources.getBoolean(R.bool.portrait_only)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Without extras there is no panel to serve, so the activity closes at once.
        extras = intent.extras
        val extras = extras ?: run {
            finish()
            return
        }

        // The theme depends on whether the agency colour is light, and it must be applied before
        // setContentView for the inflated views to pick it up.
        var hasAgencyColor = false
        var primaryColor = 0
        if (extras.containsKey("primaryColor")) {
            primaryColor = extras.getInt("primaryColor")
            if (AppUtils.isLightColor(primaryColor)) {
                setTheme(R.style.ScheduleLight)
            } else {
                setTheme(R.style.ScheduleDark)
            }
            hasAgencyColor = true
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trip_planner_starting_search)

        // The action bar is tinted and titled only when a colour came in with the intent.
        if (hasAgencyColor) {
            val actionBar = supportActionBar
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(ColorDrawable(primaryColor))
                actionBar.setDisplayHomeAsUpEnabled(true)
                actionBar.setTitle(activityTitle)
            }
        }

        val startLocationInputView = findViewById<EditText>(R.id.startAutoComplete)
        val searchRecyclerViewLocationList = findViewById<RecyclerView>(R.id.search_result_recycler_view)
        val searchRecyclerViewHistoryList = findViewById<RecyclerView>(R.id.search_history_recycler_view)

        // The end panel permanently hides the current-location row and the base text, swaps in a
        // black location icon, says "destination" in the hint and moves the history list down.
        val panelState = extras.getSerializable("PANEL_STATE") as TerminalPoint
        if (panelState === TerminalPoint.END) {
            updateLocationVisibility(false)

            //hide the search base text
            val searchBaseTxtView = findViewById<TextView>(R.id.searchBase)
            searchBaseTxtView.visibility = View.GONE

            //set icon for search
            val startLocationIcon = findViewById<ImageView>(R.id.startlocationIcon)
            startLocationIcon.setImageResource(R.drawable.ic_location)
            startLocationIcon.setColorFilter(Color.BLACK)

            val params = startLocationIcon.layoutParams
            params.height = this.applicationContext.resources.getDimension(R.dimen.location_icon_size)
                .toInt()
            params.width = this.applicationContext.resources.getDimension(R.dimen.location_icon_size)
                .toInt()

            // Prefilling happens before the text watcher is attached at the end of onCreate, so it
            // starts no search.
            if (LocationTracker.endStop != null) {
                val destStop = LocationTracker.endStop
                startLocationInputView.setText(destStop?.getName())
            }

            startLocationInputView.hint = String.format(
                applicationContext
                    .resources
                    .getString(R.string.choose_location_placeholder),
                applicationContext
                    .resources
                    .getString(R.string.destination)
            )

            val histParams =
                searchRecyclerViewHistoryList?.layoutParams as? ViewGroup.MarginLayoutParams
            histParams?.topMargin = applicationContext
                .resources
                .getDimension(R.dimen.default_history_recyler_top_margn)
                .toInt()
            searchRecyclerViewHistoryList.layoutParams = histParams
        } else {
            // Same prefill for the start panel, using the stop already chosen, if any.
            if (LocationTracker.startStop != null) {
                val startStop = LocationTracker.startStop
                startLocationInputView.setText(startStop?.getName())
            }

            startLocationInputView.hint = String.format(
                applicationContext
                    .resources
                    .getString(R.string.choose_location_placeholder),
                applicationContext.resources.getString(R.string.starting_point)
            )

            val currentLocationButton =
                findViewById<RelativeLayout>(R.id.myLocationContainer)
            // Choosing the current location records the last fix, clears the start stop and
            // closes.
            currentLocationButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    LocationTracker.startStop = null
                    fetchLastKnownLocation()
                    finish()
                }
            })
        }

        // Tapping the end drawable clears the field; that change runs the watcher, which restores
        // history once its request completes.
        startLocationInputView.onDrawableEndClick {
            startLocationInputView.setText("")
            requestFocusAndShowKeyboard(startLocationInputView)
        }

        // Needs LocationTracker.mcontext to be set before this screen opens; the !! throws
        // otherwise.
        this.preference = PreferenceManager.getDefaultSharedPreferences(
            LocationTracker.mcontext!!
        )

        val searchResultsLayoutManager = GridLayoutManager(applicationContext, 1)
        val historyLayoutManager = GridLayoutManager(applicationContext, 1)

        searchRecyclerViewLocationList.layoutManager = searchResultsLayoutManager
        searchAdapter = SuggestedPlacesAdapter(searchResults, false)
        searchAdapter.setClickListener(this)
        searchRecyclerViewLocationList.adapter = searchAdapter

        searchRecyclerViewHistoryList.layoutManager = historyLayoutManager
        // Must follow the preference assignment above, since loadHistory reads from it.
        historyList = loadHistory(preference)
        historyAdapter = SuggestedPlacesAdapter(historyList, true)
        historyAdapter.setSelectListener(this)
        searchRecyclerViewHistoryList.adapter = historyAdapter

        // Must come before the watcher is attached, because the watcher uses placesClient and
        // sessionToken, both lateinit.
        sessionToken = initPlacesSession(applicationContext)

        startLocationInputView.addTextChangedListener(createSearchWatcher())
    }

    override fun onDestroy() {
        super.onDestroy()
        finish()
    }

    /**
     * The up arrow behaves like back; other items fall through to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Results and history swap places. History becomes INVISIBLE rather than GONE, so it keeps its
     * space. The base text is toggled only on the start panel, because the end panel hid it for
     * good in onCreate.
     */
    private fun updateResultsVisibility(visible: Boolean) {
        val resultContainer = findViewById<RelativeLayout>(R.id.search_result_container)
        resultContainer.visibility = if (visible) View.VISIBLE else View.GONE

        val searchRecyclerViewHistoryList = findViewById<RecyclerView>(R.id.search_history_recycler_view)
        searchRecyclerViewHistoryList.visibility = if (visible) View.INVISIBLE else View.VISIBLE

        if (!isEndPanel()) {
            val searchBaseTxtView = findViewById<TextView>(R.id.searchBase)
            searchBaseTxtView.visibility = if (visible) View.GONE else View.VISIBLE
        }
    }

    /**
     * A prediction carries no coordinates, so the place is fetched with ID, NAME and LAT_LNG
     * before it is selected; true marks it for adding to history.
     */
    override fun onPlaceClick(position: Int) {
        val place = searchAdapter.getPlace(position)

        System.out.println("Place name: " + place.getName() + " Address: " + place.getAddress())
        val placeFields = listOf(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG)

        val request = FetchPlaceRequest.newInstance(place.getPlaceId()!!, placeFields)
        val placeResponse = placesClient.fetchPlace(request)
        fetchPlaceAndSelect(placeResponse, place, true)
    }

    private fun updateLocationVisibility(visible: Boolean) {
        val locationInputContainer = findViewById<RelativeLayout>(R.id.location_container_view)
        locationInputContainer.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Saved entries are fetched again for coordinates, and false keeps them from being added to
     * history a second time.
     */
    override fun onPlaceSelect(position: Int) {
        val history = historyAdapter.getPlace(position)
        System.out.println("Place name: " + history.getName() + " Address: " + history.getAddress())
        val placeFields = listOf(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG)
        val request = FetchPlaceRequest.newInstance(history.getPlaceId()!!, placeFields)
        val placeResponse = placesClient.fetchPlace(request)
        fetchPlaceAndSelect(placeResponse, history, false)
    }

    /**
     * On success with coordinates, the stop gets its location, becomes the start or end stop
     * according to the panel, is saved to history when asked, and the activity closes. A response
     * without coordinates leaves the screen open and changes nothing. On failure only an
     * ApiException is logged, with its status code.
     */
    fun fetchPlaceAndSelect(task: Task<FetchPlaceResponse>, stop: StopInfo, isAddressNotInHistory: Boolean) {
        task.addOnSuccessListener { response ->
            val place = response.place
            val latLng = place.latLng
            if (latLng != null) {
                stop.setLocation(latLng)

                when (extras?.getSerializable("PANEL_STATE") as TerminalPoint) {
                    TerminalPoint.START -> {
                        LocationTracker.startStop = stop
                        LocationTracker.startChosen = true
                    }
                    TerminalPoint.END -> {
                        LocationTracker.endStop = stop
                        LocationTracker.endChosen = true
                    }
                    else -> {}
                }

                if (isAddressNotInHistory) {
                    addToHistory(preference.edit(), stop)
                }

                finish()
            }
        }.addOnFailureListener { exception ->
            if (exception is ApiException) {
                val statusCode: Int = exception.statusCode
                println("PlacesAPI Exception: " + exception.message + " with status code: " + statusCode)
            }
        }
    }

    /**
     * Prepends the place only when its id is not yet listed, then writes the whole list as JSON
     * under the key for this panel; apply writes in the background. Example: with [A, B], picking
     * C stores [C, A, B], while picking A again leaves the order unchanged.
     */
    fun addToHistory(editor: SharedPreferences.Editor, place: StopInfo) {
        val gson = Gson()
        val locations = historyList

        if (!containsPlace(locations, place)) locations.add(0, place)
        val json = gson.toJson(locations)
        when (extras?.getSerializable("PANEL_STATE") as TerminalPoint) {
            TerminalPoint.START -> editor.putString("HISTORY_START", json)
            TerminalPoint.END -> editor.putString("HISTORY_END", json)
            else -> {}
        }
        editor.apply()
    }

    /**
     * Any state other than START, including null, reads HISTORY_END. When Gson yields null, the
     * elvis gives an empty list. Because addToHistory prepends, the first five entries are the
     * most recent: seven stored entries come back as indices 0 to 4.
     */
    fun loadHistory(preferences: SharedPreferences): ArrayList<StopInfo> {
        val json = if (extras?.getSerializable("PANEL_STATE") as TerminalPoint? == TerminalPoint.START) {
            preferences.getString("HISTORY_START", "")
        } else {
            preferences.getString("HISTORY_END", "")
        }
        val gson = Gson()
        val type: Type = object : TypeToken<ArrayList<StopInfo>>() {}.type
        val list = gson.fromJson<ArrayList<StopInfo>>(json, type) ?: arrayListOf()
        val trimmed = arrayListOf<StopInfo>()
        // keep only the five most recent places
        for ((index, place) in list.withIndex()) {
            if(index < 5) {
                trimmed.add(place)
            }
        }
        return trimmed
    }

    /**
     * Matches on place id only, through Kotlin's null-tolerant equals, so two entries that both
     * lack an id count as the same place.
     */
    fun containsPlace(historyList: ArrayList<StopInfo>, place: StopInfo): Boolean {
        for (savedPlace in historyList) if (place.getPlaceId().equals(savedPlace.getPlaceId())) return true
        return false
    }


    /**
     * Initializes the SDK, creates placesClient as a side effect, and returns a fresh session
     * token that lasts for this activity instance.
     */
    private fun initPlacesSession(applicationContext: Context): AutocompleteSessionToken {
        // Initialize the SDK with the Base64-encoded API key
        Places.initialize(applicationContext, String(Base64.decode("", Base64.DEFAULT), StandardCharsets.UTF_8))

        // Create a new Places client instance
        placesClient = Places.createClient(applicationContext)

        return AutocompleteSessionToken.newInstance()
    }

    /**
     * Declared inside the activity, so it can only be used here. The end drawable's hit area is
     * taken as compoundPaddingEnd. For example, with width 400 and compoundPaddingEnd 60, a
     * left-to-right release at x ≥ 340 fires the action.
     */
    fun EditText.onDrawableEndClick(action: () -> Unit) {
        setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                v as EditText

                when {
                    // Only a release inside the end drawable's width counts, in the field's own
                    // coordinates; the end side is the left edge in RTL layouts.
                    (if (v.resources.configuration.layoutDirection == LayoutDirection.RTL) event.x <= v.compoundPaddingEnd else event.x >= v.width - v.compoundPaddingEnd) -> {
                        action()
                        return@setOnTouchListener true
                    }
                    else -> {}
                }
            }
            // Any other touch returns false, so the EditText still handles it normally for cursor
            // and focus.
            false
        }
    }

    /**
     * The keyboard is requested only when the view actually takes focus; SHOW_IMPLICIT marks it as
     * a request the user did not explicitly make.
     */
    private fun requestFocusAndShowKeyboard(startLocationInputView: View) {
        if (startLocationInputView.requestFocus()) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(startLocationInputView, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    companion object {
        /**
         * Uses exactly the extra keys onCreate reads, with the colour always taken from the
         * current agency.
         */
        fun createIntent(context: Context, title: String, state: TerminalPoint): Intent {
            return Intent(context, TripPlannerStartingSearchActivity::class.java).apply {
                putExtra("primaryColor", AppUtils.getAgency().primaryColor)
                putExtra("ACTIVITY_TITLE", title)
                putExtra("PANEL_STATE", state)
            }
        }
    }
}
