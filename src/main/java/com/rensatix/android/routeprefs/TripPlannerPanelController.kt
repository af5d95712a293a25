/*
 * Drives the trip-planner sliding panel and its two pop-up dialogs, one for departure time and one
 * for route option. Views are looked up once at construction, and init wires their click handlers
 * and fills in the agency name and dispatch phone. Choices made in the dialogs are written to
 * LocationTracker, after which LocationTracker.tripsDisplay.onResume is called. A slide listener
 * records the panel's previous and current states and, from them and the slide offset, switches
 * the panel between the compact layout (top and option sections shown) and the full trip overview.
 * Construction requires the context to be a MainActivity, and only one dialog is tracked at a
 * time, in dialog.
 */
package com.rensatix.android.routeprefs

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView

import com.rensatix.android.activities.MainActivity
import com.rensatix.android.activities.TripPlannerStartingSearchActivity
import com.rensatix.android.fragments.TerminalPoint
import com.rensatix.android.ui.util.inflate
import com.rensatix.android.visalia.R
import com.sothree.slidinguppanel.ScrollableViewHelper
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.regex.Pattern

class TripPlannerPanelController(
    val context: Context,
    val tripPlannerPanel: SlidingUpPanelLayout
) {
    /**
     * Both fields are written only by the slide listener's onPanelStateChanged; onPanelSlide reads
     * them to tell which state a drag began from.
     */
    var previousPanelState: PanelState? = null
    var currentPanelState: PanelState? = null
    /**
     * Null until a width is set, and attachTripsLayout then leaves the container as it is.
     */
    private var tripsContainerWidth: Int? = null

    private val startLocationContainer: RelativeLayout = tripPlannerPanel.findViewById(R.id.startLocationContainer)

    private val startDestinationShadow: ImageView = tripPlannerPanel.findViewById(R.id.startDestinationShadow)

    val destinationIcon: ImageView = tripPlannerPanel.findViewById(R.id.destinationIcon)

    private val startDestinationIcon: ImageView = tripPlannerPanel.findViewById(R.id.startDestinationIcon)

    /**
     * Set by displayInDialog to the most recent dialog. Every modal's buttons dismiss through this
     * field, so they act on whichever dialog was opened last.
     */
    var dialog: AlertDialog? = null
        private set
    val startDestinationText: TextView = tripPlannerPanel.findViewById(R.id.startDestinationTextView)
    val endDestinationText: TextView = tripPlannerPanel.findViewById(R.id.endDestinationTextView)

    val sectionOverview = tripPlannerPanel.findViewById<RelativeLayout>(R.id.section_overview)

    val topDropShadow = tripPlannerPanel.findViewById<View>(R.id.topDropShadow)
    val bottomDropShadow = tripPlannerPanel.findViewById<View>(R.id.bottomDropShadow)

    /**
     * Holds either the summary view from LocationTracker or the full overview built by
     * attachTripsLayout; the slide listener swaps between the two.
     */
    val tripsIconContainer =
        tripPlannerPanel.findViewById<RelativeLayout>(R.id.tripOverViewRelativeContainer)

    val tripDurationContainer =
        tripPlannerPanel.findViewById<RelativeLayout>(R.id.total_trip_duration_container)

    private val tripsDetailScrollView =
        tripPlannerPanel.findViewById<NestedScrollView>(R.id.trips_detail_recycler_scroll_view)

    private val transitOptionContainer = tripPlannerPanel.findViewById<View>(R.id.transitOptionContainer)

    private val timeModalContainer = tripPlannerPanel.findViewById<View>(R.id.time_modal_container)

    private val desiredTimeText = tripPlannerPanel.findViewById<TextView>(R.id.desiredTimeField)

    private val swapLocationsButton = tripPlannerPanel.findViewById<ImageView>(R.id.swapLocations)

    val topSection = tripPlannerPanel.findViewById<RelativeLayout>(R.id.topSection)

    val optionSection = tripPlannerPanel.findViewById<RelativeLayout>(R.id.optionSection)

    val estimatedArrivalText = tripPlannerPanel.findViewById<TextView>(R.id.estimated_arrival)

    val estimatedDurationText = tripPlannerPanel.findViewById<TextView>(R.id.estimated_duration)

    val tripsDetailRecyclerView =
        tripPlannerPanel.findViewById<RecyclerView>(R.id.tripsDetailRecyclerView)

    private val agencyName = tripPlannerPanel.findViewById<TextView>(R.id.agency_name)

    private val agencyDispatchNumber = tripPlannerPanel.findViewById<TextView>(R.id.agency_dispatch_number)

    private val agencyDot = tripPlannerPanel.findViewById<TextView>(R.id.dot)

    /**
     * Runs once per controller: wires the listeners, fills in agency info, then registers the
     * scroll helper and slide listener with the panel.
     */
    init {
        startDestinationText.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The same search screen serves both ends of the trip; only the title and the
                // TerminalPoint differ, START here and END for the destination label.
                val intent = TripPlannerStartingSearchActivity.createIntent(context,
                    context.getString(R.string.starting_point_title), TerminalPoint.START
                )
                context.startActivity(intent)
            }

        })

        endDestinationText.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = TripPlannerStartingSearchActivity.createIntent(context,
                    context.getString(R.string.destination_title), TerminalPoint.END
                )
                context.startActivity(intent)
            }

        })

        timeModalContainer.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // This cast cannot fail at click time, because construction already cast the same
                // context to MainActivity further down in init.
                val activity = context as Activity
                // A fresh modal is inflated on every tap, so its tabs and picker are rebuilt from
                // LocationTracker each time.
                val timeModal = tripPlannerPanel.inflate(R.layout.departure_time, false)
                setUpTimeModal(timeModal)
                displayInDialog(activity, timeModal)
            }
        })

        swapLocationsButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                swapLocations()
            }
        })

        transitOptionContainer.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val activity = context as Activity
                val transitOptionModal = tripPlannerPanel.inflate(R.layout.transit_option_modal, false)
                val doneButton = transitOptionModal.findViewById<TextView>(R.id.transitSelectionDone)
                val cancelButton = transitOptionModal.findViewById<TextView>(R.id.cancel_action)
                val routeOptionGroup = transitOptionModal.findViewById<RadioGroup>(R.id.transit_selection_groupings)

                // Preselects the button for the stored option. The when covers every RouteOption,
                // so a new enum value needs a branch here and in the change listener below.
                when (LocationTracker.routeOption()){
                    RouteOption.BEST_ROUTE -> routeOptionGroup.check(R.id.best_option)
                    RouteOption.FEWER_TRANSFER ->  routeOptionGroup.check(R.id.fewer_transfer_option)
                    RouteOption.LESS_WALKING -> routeOptionGroup.check(R.id.less_walking_option)
                }

                // Stays null unless the user changes the selection, so Done without a change
                // leaves the stored option untouched.
                var chosenOption: RouteOption? = null
                routeOptionGroup.setOnCheckedChangeListener { group, checkedId ->
                    when(routeOptionGroup.checkedRadioButtonId){
                        R.id.best_option -> { chosenOption =  RouteOption.BEST_ROUTE }
                        R.id.fewer_transfer_option -> {chosenOption = RouteOption.FEWER_TRANSFER}
                        R.id.less_walking_option -> {chosenOption = RouteOption.LESS_WALKING}
                    }
                }


                doneButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        if(chosenOption != null){
                            LocationTracker.setRouteOption(chosenOption!!)
                        }
                        dialog?.dismiss()
                        // Called even when no option changed.
                        LocationTracker.tripsDisplay.onResume()
                    }

                })

                cancelButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        dialog?.dismiss()
                    }
                })

                displayInDialog(activity, transitOptionModal)
            }
        })


        // Throws ClassCastException for any context that is not MainActivity, so the controller
        // can only be built from that activity.
        val mainActivity = context as MainActivity
        val agency = mainActivity.agency

        agencyName.setText(agency.name)
        val url = agency.urlString
        // url?.isEmpty() != false is true for both null and empty: null?.isEmpty() gives null,
        // which is not false. Such a name is greyed out and gets no click handler.
        if (url?.isEmpty() != false) {
            agencyName.setTextColor(Color.parseColor("#616161"))
        } else {
            val uri = Uri.parse(url)
            agencyName.setOnClickListener {
                val website = Intent(Intent.ACTION_VIEW, uri)
                ContextCompat.startActivity(context, website, null)
            }
        }

        val phone = agency.dispatchPhone

        // Only a non-empty phone makes the dot and number visible and clickable; otherwise neither
        // view is touched here.
        if (phone.length > 0) {
            agencyDot.visibility = View.VISIBLE
            agencyDispatchNumber.visibility = View.VISIBLE

            // The number dialed is the formatted string, e.g. 1234567890 is shown and dialed as
            // (123)-456-7890.
            val phoneNumber = formatPhoneNumber(phone)
            agencyDispatchNumber.setText(phoneNumber)
            agencyDispatchNumber.setOnClickListener {
                val phone_number_intent = Intent(Intent.ACTION_DIAL)
                phone_number_intent.setData(Uri.parse("tel:" + phoneNumber))
                (context as MainActivity).startActivity(phone_number_intent)
            }
        }

        // The panel asks ScrollPositionHelper where the trip-detail scroll view stands, to decide
        // whether a drag scrolls the details or moves the panel.
        tripPlannerPanel.setScrollableView(tripsDetailScrollView)
        tripPlannerPanel.setScrollableViewHelper(ScrollPositionHelper())
        tripPlannerPanel.addPanelSlideListener(createPanelListener())


    }

    /**
     * Only INVISIBLE is changed to VISIBLE; a GONE overview stays GONE.
     */
    fun showOverviewSection() {
        if (sectionOverview.visibility == View.INVISIBLE) {
            sectionOverview.visibility = View.VISIBLE
        }
    }

    /**
     * Three cases: a known device location with no chosen start stop shows the your_location text;
     * no location and no start stop shows a grey prompt; otherwise the start stop's name is shown.
     * The colour is reset to dark first, so the grey from the prompt case does not stick after a
     * later update.
     */
    fun updateStartLocationText() {
        startDestinationText.setTextColor(Color.parseColor("#121212"))
        val startingLocationText =
            if (LocationTracker.lastLocation != null && LocationTracker.startStop == null) {
                context.getText(R.string.your_location)
            } else if(LocationTracker.lastLocation == null &&  LocationTracker.startStop == null){
                startDestinationText.setTextColor(Color.parseColor("#757575"))
                "Choose starting point"
            }
            else{
                LocationTracker.startStop?.getName()
            }
        startDestinationText.setText(startingLocationText)
        // Every update also collapses the panel and turns dragging off; touch stays off until
        // setPanelHeightAndTouch turns it back on.
        tripPlannerPanel.setPanelState(PanelState.COLLAPSED)
        tripPlannerPanel.setTouchEnabled(false)
    }

    /**
     * NOW is handled as DEPART in the label and the time dialog; only ARRIVE selects the arrive-by
     * wording and tab.
     */
    enum class TimeMode {
        NOW,
        DEPART,
        ARRIVE
    }

    /**
     * Each value maps to exactly one radio button in the route-option modal.
     */
    enum class RouteOption{
        BEST_ROUTE,
        FEWER_TRANSFER,
        LESS_WALKING
    }

    /**
     * Builds the label from the stored hour and minute, or from the current time, then writes the
     * resolved time back through saveTimeFromText. E.g. stored (14, 5) in DEPART mode shows
     * "Depart by: 2:05 PM".
     */
    fun updateDepartureTimeText() {
        val cal = GregorianCalendar.getInstance()
        val (hour, minute) = LocationTracker.timeOfDay()
        // -1 in either field leaves the calendar at the current time.
        if (hour != -1 && minute != -1) {
            cal.set(Calendar.HOUR_OF_DAY, hour)
            cal.set(Calendar.MINUTE, minute)
        }
        val sdf = SimpleDateFormat("h:mm a", Locale.US)
        var timeString = sdf.format(cal.getTime())

        val timeText = when (LocationTracker.timeMode()) {
            TimeMode.NOW -> String.format("Depart by: %s", timeString)
            TimeMode.ARRIVE -> String.format("Arrive by: %s", timeString)
            TimeMode.DEPART -> String.format("Depart by: %s", timeString)
            else -> { String.format("Depart by: %s", timeString)}
        }

        // Produces text like "14:05 PM"; saveTimeFromText parses it with "HH:mm", which reads the
        // leading 14:05 and ignores the text after it.
        val modalTimeFormat = SimpleDateFormat("HH:mm a", Locale.US)


        desiredTimeText.setText(timeText)

        val modalTime = modalTimeFormat.format((cal.getTime()))


        // Stores the resolved time, so a -1 pair becomes the current hour and minute.
        saveTimeFromText(modalTime)
    }

    /**
     * Does nothing unless both stops are set. After the swap, both labels show the new names and
     * tripsDisplay.onResume is called.
     */
    fun swapLocations() {
        if(LocationTracker.startStop != null && LocationTracker.endStop != null){
            val start = LocationTracker.startStop
            LocationTracker.startStop = LocationTracker.endStop!!

            LocationTracker.endStop = start!!

            startDestinationText.setText(LocationTracker.startStop?.getName())
            endDestinationText.setText(LocationTracker.endStop?.getName())

            // Must follow the label update, because refreshStartShadow decides from the start
            // label's text.
            refreshStartShadow()

            LocationTracker.tripsDisplay.onResume()
        }
    }

    /**
     * When visible is true and the shadow is found, the shadow and the oval icon are shown; in
     * every other case the shadow is hidden and the empty-location icon is shown. The shadow is
     * looked up again here rather than taken from the startDestinationShadow field.
     */
    private fun setStartShadowVisible(visible: Boolean) {
        val shadow = tripPlannerPanel.findViewById<ImageView>(R.id.startDestinationShadow)
        if (visible && shadow != null) {
            shadow.visibility = View.VISIBLE
            startDestinationIcon.setImageResource(R.drawable.ic_oval)
        } else {
            shadow.visibility = View.INVISIBLE
            startDestinationIcon.setImageResource(R.drawable.ic_empty_location)
        }
    }

    /**
     * Passing null makes attachTripsLayout do nothing again.
     */
    fun setTripsContainerWidth(width: Int?){
        tripsContainerWidth = width
    }

    /**
     * Wires a single time modal. selectedTimeMode is local to this modal, so each opening starts
     * from LocationTracker's stored mode, and the mode is stored only when Set or Cancel is
     * tapped.
     */
    private fun setUpTimeModal(modal: View){
        val departByText = modal.findViewById<TextView>(R.id.departByText)
        val arriveByText = modal.findViewById<TextView>(R.id.arriveByText)

        val setTimeButton = modal.findViewById<Button>(R.id.setTimeButton)
        val cancelTimeButton = modal.findViewById<Button>(R.id.cancelTimeButton)

        val resetTimeButton = modal.findViewById<RelativeLayout>(R.id.resetTimeContainer)

        var selectedTimeMode: TimeMode? = null

        val picker = modal.findViewById<TimePicker>(R.id.timePicker)
        // Picker changes go to LocationTracker.setTimeOfDay as they happen, separately from what
        // Set or Cancel do.
        picker.setOnTimeChangedListener(timeChangedListener)

        setPickerTime(picker)

        departByText.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                setTimeTabState(modal, true)
                selectedTimeMode = TimeMode.DEPART
            }

        })

        arriveByText.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                setTimeTabState(modal, false)
                selectedTimeMode = TimeMode.ARRIVE
            }
        })

        // Preselects the tab from the stored mode; NOW opens on the depart tab.
        when (LocationTracker.timeMode()) {
            TimeMode.NOW -> {
                setTimeTabState(modal, true)
                selectedTimeMode = TimeMode.DEPART
            }
            TimeMode.ARRIVE -> {
                setTimeTabState(modal, false)
                selectedTimeMode = TimeMode.ARRIVE
            }
            TimeMode.DEPART -> {
                setTimeTabState(modal, true)
                selectedTimeMode = TimeMode.DEPART
            }
        }

        setTimeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // ARRIVE and DEPART are stored as they are; any other mode, and null, stores
                // DEPART.
                if (selectedTimeMode != null) {
                    when (selectedTimeMode!!) {
                        TimeMode.ARRIVE -> LocationTracker.setTimeMode(selectedTimeMode!!)
                        TimeMode.DEPART -> LocationTracker.setTimeMode(selectedTimeMode!!)
                        else -> LocationTracker.setTimeMode(TimeMode.DEPART)
                    }
                } else {
                    LocationTracker.setTimeMode(TimeMode.DEPART)
                }

                val currentTime = Calendar.getInstance()

                val hour = currentTime.get(Calendar.HOUR_OF_DAY)
                val minute = currentTime.get(Calendar.MINUTE)

                // The picker minute gets one added for the future check below, and Calendar rolls
                // the overflow, so 14:59 becomes 15:00. The seconds and milliseconds stay at the
                // current wall-clock values; the stored seconds leave the added minute out.
                currentTime.set(Calendar.HOUR_OF_DAY, picker.getHour())
                currentTime.set(Calendar.MINUTE, picker.getMinute() + 1)

                val seconds: Long = currentTime.getTimeInMillis() / 1000 - 60

                val chosenTime = currentTime.getTime()

                // Moves the same Calendar back to the current hour and minute. Date and seconds
                // are unchanged, so the two times differ only by the picker's hour and minute plus
                // one minute.
                currentTime.set(Calendar.HOUR_OF_DAY, hour)
                currentTime.set(Calendar.MINUTE, minute)
                val todayTime = currentTime.getTime()

                // Accepts a time no earlier than the current minute. E.g. at 14:30:20, picker
                // 14:30 gives chosen 14:31:20, which is after 14:30:20, so it is accepted and the
                // stored seconds equal 14:30:20. Picker 14:29 gives 14:30:20, which is not before
                // itself, so it is rejected.
                if(todayTime.before(chosenTime)) {
                    LocationTracker.setTimeSeconds(seconds)
                    LocationTracker.tripsDisplay.onResume()
                    dialog?.dismiss()
                }
                else{
                    // The dialog stays open after a rejection so another time can be picked.
                    Toast.makeText(context, "Select a future time for today", Toast.LENGTH_SHORT).show()
                }


            }

        })

        resetTimeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val currentTime = Calendar.getInstance()
                // Reset only moves the picker to the current hour and minute; the mode and stored
                // seconds wait for Set.
                picker.setHour(currentTime.get(Calendar.HOUR_OF_DAY))
                picker.setMinute(currentTime.get(Calendar.MINUTE))
            }

        })

        cancelTimeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Cancel sets the mode to LocationTracker's default rather than to the mode held
                // before the dialog opened.
                LocationTracker.setTimeMode(LocationTracker.defaultTimeMode())
                dialog?.dismiss()
            }

        })

    }

    /**
     * One listener instance is shared by every time modal this controller builds.
     */
    private val timeChangedListener = object : TimePicker.OnTimeChangedListener {
        override fun onTimeChanged(picker: TimePicker, hourOfDay: Int, minute: Int) {
            LocationTracker.setTimeOfDay(hourOfDay, minute)
        }
    }

    private fun createPanelListener(): PanelSlideListener {
        return object : PanelSlideListener {
            override fun onPanelSlide(panel: View?, slideOffset: Float) {
                // While a drag is in progress at any positive offset, the compact sections are
                // hidden. At offset 1 (fully open), the full trip overview is built and the bottom
                // shadow is shown in place of the top one.
                if (currentPanelState == PanelState.DRAGGING && slideOffset > 0) {
                    topSection.visibility = View.GONE
                    optionSection.visibility = View.GONE
                    tripDurationContainer.visibility = View.GONE
                    if (slideOffset == 1f) {
                        attachTripsLayout(tripsIconContainer)
                        setShadowEffect(bottomDropShadow, false)
                        setViewVisibility(topDropShadow, false)
                        setViewVisibility(bottomDropShadow, true)
                    }
                }
                // Reads as (drag from EXPANDED or drag from COLLAPSED) and offset 0: once a drag
                // reaches the collapsed position, the duration row returns and the summary view
                // replaces the overview.
                if ((previousPanelState == PanelState.EXPANDED && currentPanelState == PanelState.DRAGGING ||
                            previousPanelState == PanelState.COLLAPSED && currentPanelState == PanelState.DRAGGING)
                    && slideOffset == 0f
                ) {
                    tripDurationContainer.visibility = View.VISIBLE
                    tripsIconContainer.removeAllViews()
                    tripsIconContainer.addView(LocationTracker.summaryView())
                }
            }

            override fun onPanelStateChanged(
                panel: View?,
                previousState: PanelState?,
                newState: PanelState?
            ) {
                // A drag that ends collapsed restores the top and option sections and the top
                // shadow, but only if both sections are GONE.
                if (previousState == PanelState.DRAGGING && newState == PanelState.COLLAPSED) {
                    if (topSection.visibility == View.GONE && optionSection.visibility == View.GONE) {
                        topSection.visibility = View.VISIBLE
                        optionSection.visibility = View.VISIBLE
                        setShadowEffect(topDropShadow, true)
                        setViewVisibility(topDropShadow, true)
                        setViewVisibility(bottomDropShadow, false)
                    }
                }
                // onPanelSlide decides what to hide or rebuild from these two fields.
                previousPanelState = previousState
                currentPanelState = newState
            }
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so the hidden rows give up their space.
     */
    fun setOptionsVisible(visible: Boolean) {
        val visibility = if (visible) View.VISIBLE else View.GONE
        optionSection.visibility = visibility
        transitOptionContainer.visibility = visibility
        timeModalContainer.visibility = visibility

        // Hiding leaves the shadow background as it was.
        if (visible) {
            setShadowEffect(topDropShadow, true)
        }
    }

    fun setSwapButtonVisible(visible: Boolean) {
        swapLocationsButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * INVISIBLE keeps the view's space in the layout, unlike the GONE used in setOptionsVisible.
     */
    fun setViewVisibility(view: View, visibility: Boolean) {
        view.visibility = if (visibility) View.VISIBLE else View.INVISIBLE
    }

    /**
     * true highlights the depart tab and false the arrive tab; text colours and tab images change
     * together.
     */
    fun setTimeTabState(timeModal: View, selectTime: Boolean) {
        val colorForActiveState = "#005eac"
        val colorForNonActiveState = "#757575"
        if (selectTime) {
            val departByText = timeModal.findViewById<TextView>(R.id.departByText)
            val arriveByText = timeModal.findViewById<TextView>(R.id.arriveByText)
            departByText.setTextColor(Color.parseColor(colorForActiveState))
            arriveByText.setTextColor(Color.parseColor(colorForNonActiveState))
            val departureImage = timeModal.findViewById<ImageView>(R.id.departure_tab)
            departureImage.setImageResource(R.drawable.ic_time_tab_active)
            val arrivalImage = timeModal.findViewById<ImageView>(R.id.arrival_tab)
            arrivalImage.setImageResource(R.drawable.ic_time_tab_not_active)
        } else {
            val departByText = timeModal.findViewById<TextView>(R.id.departByText)
            val arriveByText = timeModal.findViewById<TextView>(R.id.arriveByText)
            departByText.setTextColor(Color.parseColor(colorForNonActiveState))
            arriveByText.setTextColor(Color.parseColor(colorForActiveState))
            val departureImage = timeModal.findViewById<ImageView>(R.id.departure_tab)
            departureImage.setImageResource(R.drawable.ic_time_tab_not_active)
            val arrivalImage = timeModal.findViewById<ImageView>(R.id.arrival_tab)
            arrivalImage.setImageResource(R.drawable.ic_time_tab_active)
        }
    }

    fun setPickerTime(timePicker: TimePicker) {
        val (hour, minute) = LocationTracker.timeOfDay()
        timePicker.setHour(hour)
        timePicker.setMinute(minute)
    }

    /**
     * Only the hour and minute are kept: the parsed date falls on the epoch day, and only
     * HOUR_OF_DAY and MINUTE are read from it. parse throws ParseException for text that does not
     * start with HH:mm.
     */
    fun saveTimeFromText(displayedTime: String) {
        val formatter = SimpleDateFormat("HH:mm", Locale.US)
        val date = formatter.parse(displayedTime)

        val calendar = GregorianCalendar.getInstance()
        calendar.setTime(date)

        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)

        LocationTracker.setTimeOfDay(hour, minute)
    }

    /**
     * The new dialog replaces the field without the previous one being dismissed here.
     */
    private fun displayInDialog(activity: Activity, view: View) {
        val layoutBuilder = AlertDialog.Builder(activity)
        layoutBuilder.setView(view)
        dialog = layoutBuilder.create()
        dialog?.show()
    }

    fun refreshStartShadow() {
        // The shadow follows the label: it is shown only while the start text equals the
        // your_location text.
        if (startDestinationText.getText() == context.getText(R.string.your_location)) {
            setStartShadowVisible(true)
        } else {
            setStartShadowVisible(false)
        }
    }
    /**
     * true applies top_shadow_effect and false applies bottom_shadow_effect.
     */
    fun setShadowEffect(view: View, attachShadow: Boolean) {
        if (attachShadow) {
            view.background = context.getDrawable(R.drawable.top_shadow_effect)
        } else {
            view.background = context.getDrawable(R.drawable.bottom_shadow_effect)
        }
    }

    /**
     * The panel is disabled while its height changes and enabled again before touch is set.
     */
    fun setPanelHeightAndTouch(height: Int, touchEnabled: Boolean) {
        tripPlannerPanel.setEnabled(false)
        tripPlannerPanel.setPanelHeight(height)
        tripPlannerPanel.setEnabled(true)
        tripPlannerPanel.setTouchEnabled(touchEnabled)
    }

    /**
     * This does nothing while no width is set.
     */
    fun attachTripsLayout(tripsIconContainer: RelativeLayout){
        // Rebuilds the icon container at the stored width: buildRouteViews returns the route views
        // and a route width, and both go to addViewsToLayout along with the container width.
        tripsContainerWidth?.let {
            containerWidth ->
            val overviewLayout = LocationTracker.tripsDisplay.createOverviewContainer() as LinearLayout
            val (routeViews, routeWidth) = LocationTracker.tripsDisplay.buildRouteViews(containerWidth)
            LocationTracker.tripsDisplay.addViewsToLayout(overviewLayout, routeViews,containerWidth, routeWidth)
            tripsIconContainer.removeAllViews()
            tripsIconContainer.addView(overviewLayout)

        }
    }

    // Reports how far the trip details can still scroll in the slide direction.
    class ScrollPositionHelper : ScrollableViewHelper() {
        /**
         * Sliding up, returns scrollY; sliding down, returns the child's bottom minus the
         * viewport's bottom. E.g. child bottom 1200, height 800 and scrollY 300 give 100. Any
         * other view type reports 0.
         */
        override fun getScrollableViewScrollPosition(scrollableView: View, isSlidingUp: Boolean): Int {
            var scrollPosition = 0
            if (scrollableView is NestedScrollView) {
                if (isSlidingUp) {
                    scrollPosition = scrollableView.getScrollY()
                } else {
                    scrollPosition = scrollableView.getChildAt(0)
                        .getBottom() - (scrollableView.getHeight() + scrollableView.getScrollY())
                }
            }
            return scrollPosition
        }
    }

    /**
     * Only exactly ten digits are reformatted, e.g. 1234567890 becomes (123)-456-7890, because
     * matches() needs the whole string to fit. Any other input, including one with dashes or a
     * leading 1, is returned unchanged.
     */
    fun formatPhoneNumber(phoneNumber: String): String {
        val pattern = Pattern.compile("(\\d{3})(\\d{3})(\\d{4})")
        val matcher = pattern.matcher(phoneNumber)
        return if (matcher.matches()) {
            "(" + matcher.group(1) + ")-" + matcher.group(2) + "-" + matcher.group(3)
        } else phoneNumber
    }

}
