/*
 * Wraps the transit_detail JSON of a transit leg. Its getters read stops, times, headsign and line
 * styling from that JSON. Departure and arrival values are in seconds, and the class converts them
 * to milliseconds before formatting. Each time is shown in the stop's own zone, with a zone label,
 * only when that zone's current offset differs from the device's. Otherwise the device-local "h:mm
 * a" form is used.
 */
package com.rensatix.android.route.step

import com.google.android.gms.maps.model.LatLng
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

class TransitStep(
    private val transit_detail: JSONObject,
    travel_mode: String,
    points: String,
    distance: JSONObject,
    duration: JSONObject,
    end_location: LatLng, start_location: LatLng)
    : RouteStep(travel_mode, points, distance, duration, end_location, start_location) {
    fun getArrivalTimeText(): String {
        // Arrival times are formatted against the arrival_time zone, and departure times against
        // the departure_time zone.
        return formatTimeOf(getArrivalTime() * millisPerSecond, false)
    }

    fun getArrivalStopName(): String {
        return transit_detail.getJSONObject("arrival_stop").getString("name")
    }

    fun getArrivalTime(): Long {
        return transit_detail.getJSONObject("arrival_time").getLong("value")
    }

    fun getDepartureTimeText(): String {
        return formatTimeOf(getDepartureTime() * millisPerSecond, true)
    }

    fun getDepartureStopName(): String {
        return transit_detail.getJSONObject("departure_stop").getString("name")
    }

    fun getDepartureTime(): Long {
        return transit_detail.getJSONObject("departure_time").getLong("value")
    }

    /**
     * The map always has "bus_name". "color" and "text_color" are added only when the line gives a
     * non-empty value, so callers must allow for them being absent.
     */
    fun getLineProperties(): HashMap<String, String> {
        val lineProperties = HashMap<String, String>()
        val color = getLineColor()
        val busName = getLineName()
        val textColor = getLineTextColor()
        if (!textColor.isNullOrEmpty()) {
            lineProperties["text_color"] = textColor
        }
        if (!color.isNullOrEmpty()) {
            lineProperties["color"] = color
        }
        lineProperties["bus_name"] = busName
        return lineProperties
    }

    // Formats the departure time minus the given duration (in seconds).
    fun formatTimeIn(duration: Long, format: SimpleDateFormat): String {
        // Example: a departure value of 3600 with a duration of 300 gives 3300 seconds, which is
        // 3,300,000 ms.
        val departureTime = getDepartureTime() - duration
        val dateInMs = departureTime * millisPerSecond
        val date = Date(dateInMs)

        // This sets the zone on the caller's format object. RouteStep.formatLeaveByText depends on
        // that, because it parses the returned text with the same format.
        if (!isDeviceTimeZone(true)) {
            format.timeZone = TimeZone.getTimeZone(getTimeZone(true))
        }
        return format.format(date)
    }

    /**
     * Only the offsets at the present moment are compared, not the offsets at the departure time.
     * Two distinct zones with the same current offset therefore count as the device zone.
     */
    fun isDeviceTimeZone(useDepartureTime: Boolean): Boolean {
        val tz = TimeZone.getTimeZone(getTimeZone(useDepartureTime))
        val stopCal = GregorianCalendar.getInstance(tz)
        val stopOffset = tz.getOffset(stopCal.timeInMillis)

        val localCal = GregorianCalendar.getInstance()
        val deviceOffset = localCal.timeZone.getOffset(localCal.timeInMillis)

        return deviceOffset == stopOffset
    }

    fun getHeadsign(): String {
        return transit_detail.getString("headsign")
    }

    fun getLineColor(): String? {
        return if (transit_detail.getJSONObject("line").has("color")) {
            transit_detail.getJSONObject("line").getString("color")
        } else {
            null
        }
    }

    fun getLineName(): String {
        // The line's short_name is preferred over its full name.
        return if (transit_detail.getJSONObject("line").has("short_name")) {
            transit_detail.getJSONObject("line").getString("short_name")
        } else {
            transit_detail.getJSONObject("line").getString("name")
        }

    }

    fun getNumStops(): String {
        return transit_detail.getString("num_stops")
    }

    fun getLineTextColor(): String? {
        return if (transit_detail.getJSONObject("line").has("text_color")) {
            transit_detail.getJSONObject("line").getString("text_color")
        } else {
            null
        }
    }

    /**
     * timeInMs must already be in milliseconds; the getters that call this multiply the seconds
     * value by millisPerSecond first.
     */
    fun formatTimeOf(timeInMs: Long, useDepartureTime: Boolean): String {
        val date = Date(timeInMs)

        var dateFormat: SimpleDateFormat = SimpleDateFormat("h:mm a", Locale.US)

        if (!isDeviceTimeZone(useDepartureTime)) {
            val zonedFormat = SimpleDateFormat("h:mm a (z)", Locale.US)
            zonedFormat.timeZone = TimeZone.getTimeZone(getTimeZone(useDepartureTime))
            return zonedFormat.format(date)
        }

        return dateFormat.format(date)
    }

    /**
     * Returns the zone ID stored in departure_time or arrival_time, which callers pass to
     * TimeZone.getTimeZone.
     */
    fun getTimeZone(useDepartureTime: Boolean): String {
        return if (useDepartureTime) {
            transit_detail.getJSONObject("departure_time").getString("time_zone")
        } else {
            transit_detail.getJSONObject("arrival_time").getString("time_zone")
        }
    }

    /**
     * Converts the API's second-based times into the millisecond values that Date expects.
     */
    private val millisPerSecond = 1000L
}
