/*
 * Describes one leg of a route and builds its "Leave by" text. The distance and duration objects
 * hold a display "text" and a numeric "value". The leave time comes from the neighbouring
 * TransitStep through formatTimeIn, and that call may set the zone of the shared dateTimeFormat.
 * The result is then parsed back with that same format and printed again, with a zone label or
 * weekday added when needed.
 */
package com.rensatix.android.route.step

import com.google.android.gms.maps.model.LatLng
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

open class RouteStep(
    val travelMode: String,
    var polyline: String,
    var distance: JSONObject?,
    var duration: JSONObject?,
    var endLocation: LatLng?,
    var startLocation: LatLng?
) {
    /**
     * Both secondary constructors leave the polyline empty and every optional field null.
     */
    constructor(travel_mode: String) : this(travel_mode, "", null, null, null, null)
    constructor() : this("", "", null, null, null, null)

    /**
     * After a walk into a transit step, the time is that departure minus the walk. After a transit
     * step, it is that step's departure. Otherwise it is the current time.
     */
    fun formatLeaveByText(priorStep: RouteStep?, nextStep: RouteStep?): String {
        val gcal =
            GregorianCalendar.getInstance()
        var timePattern = "h:mm a"
        val dateFormat = SimpleDateFormat("h:mm a", Locale.US)
        // This pattern includes the full date, so the later parse gives back a complete instant
        // that can be checked for a change of day.
        val dateTimeFormat = SimpleDateFormat("h:mm a MM/dd/yyyy", Locale.US)
        val targetTimeZone: TimeZone
        var isDeviceTimeZone = true
        var timeText = ""
        var duration: Long? = null
        // The walk's duration value, in seconds, is taken off the next transit departure.
        if (priorStep is WalkStep && nextStep is TransitStep) {
            duration = priorStep.duration?.getLong("value")
            isDeviceTimeZone = nextStep.isDeviceTimeZone(true)
            targetTimeZone = TimeZone.getTimeZone(nextStep.getTimeZone(true))
            if (duration != null) {
                timeText = nextStep.formatTimeIn(duration, dateTimeFormat)
            }
        } else if (priorStep is TransitStep) {
            // A zero offset makes formatTimeIn return the prior transit step's own departure time.
            duration = 0L
            isDeviceTimeZone = priorStep.isDeviceTimeZone(true)
            targetTimeZone = TimeZone.getTimeZone(priorStep.getTimeZone(true))
            if (duration != null) {
                timeText = priorStep.formatTimeIn(duration, dateTimeFormat)
            }
        } else {
            // Any other case uses the current device time, and isDeviceTimeZone stays true, so no
            // zone label is added.
            targetTimeZone = gcal.timeZone
            timeText = dateTimeFormat.format(gcal.time)
        }
        // A "(z)" label is shown only when the stop's current UTC offset differs from the
        // device's.
        if (!isDeviceTimeZone) {
            val zone = "(z)"
            timePattern = String.format("h:mm a %s", zone)
        }
        // dateTimeFormat may already hold the stop's zone, set inside formatTimeIn. Parsing with that
        // same zone recovers the original instant.
        val parsedTime = dateTimeFormat.parse(timeText)
        // Handle following day
        val parsedTimeCal = GregorianCalendar.getInstance()
        if (parsedTime != null) {
            parsedTimeCal.time = parsedTime
        }
        // Compares the weekday of now with the weekday of the leave time, both in the device zone.
        // Example: now is Mon 11:50 PM and the bus leaves Tue 12:10 AM, so the pattern gains
        // "(EEE)".
        if (gcal[Calendar.DAY_OF_WEEK] != parsedTimeCal[Calendar.DAY_OF_WEEK]) {
            val date = "(EEE)"
            timePattern = String.format("$timePattern %s", date)
        }
        dateFormat.applyPattern(timePattern)
        dateFormat.timeZone = targetTimeZone
        // This gives, for example, "Leave by 12:10 AM PST (Tue)" for the pattern "h:mm a (z)
        // (EEE)".
        val leaveTime = dateFormat.format(parsedTime!!)
        timeText = "Leave by %s"
        return String.format(timeText, leaveTime)
    }
}
