/*
 * Fills a transit-leg row with the departure stop, headsign, route badge colours, a countdown to
 * departure, depart and arrive times, the stop count and the arrival stop. bindTransit stores the
 * step first, because bindRouteStyle and formatCountdown read it from the field. A countdown that
 * starts with '-' switches the row to its departed wording.
 */
package com.rensatix.android.adapter

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rensatix.android.route.step.TransitStep
import com.rensatix.android.visalia.R
import java.util.GregorianCalendar
import java.util.TimeZone

class TransitViewHolder(private val rootView: View): RecyclerView.ViewHolder(rootView) {
    /**
     * Set at the start of each bind; the helper methods below read it as the current step.
     */
    private var transit: TransitStep? = null

    fun bindTransit(transit: TransitStep) {
        this.transit = transit

        val address = rootView.findViewById<TextView>(R.id.address)
        address.text = transit.getDepartureStopName()

        val headsign = rootView.findViewById<TextView>(R.id.headsign)
        headsign.text = transit.getHeadsign()

        bindRouteStyle()

        transit.getDepartureTime().let {
            val countdown = formatCountdown(it)
            // negative value means bus has already departed
            if(countdown[0] == '-') {
                val scheduledPlaceholder = rootView.findViewById<TextView>(R.id.scheduled_placeholder)
                scheduledPlaceholder.text = rootView.resources.getString(R.string.scheduled_departed_place_holder)

                val time = countdown.removePrefix("-")
                val scheduledText = rootView.findViewById<TextView>(R.id.scheduled_text)
                scheduledText.text = String.format("$time ago")
            }
            else {
                // A recycled row may still carry the departed label.
                rootView.findViewById<TextView>(R.id.scheduled_placeholder).text = rootView.resources.getString(R.string.scheduled_place_holder)
                rootView.findViewById<TextView>(R.id.scheduled_text).text = countdown
            }
        }

        val timepointFrom = rootView.findViewById<TextView>(R.id.transit_depart_timepoint)
        timepointFrom.text = transit.getDepartureTimeText()

        val timepointTo = rootView.findViewById<TextView>(R.id.transit_arrive_timepoint)
        timepointTo.text = transit.getArrivalTimeText()

        // stops and destination
        val stops = transit.getNumStops().toInt()

        val stopCount = rootView.findViewById<TextView>(R.id.stop_number)
        // The stop count picks the plural form and also fills the number in the string.
        stopCount.text = rootView.context.resources.getQuantityString(R.plurals.ride_number, stops, stops)

        val destination = rootView.findViewById<TextView>(R.id.destination)
        destination.text = transit.getArrivalStopName()
    }
    
    fun bindRouteStyle() {
        val routeTextColor= transit?.getLineTextColor()
        val routeBackgroundColor = transit?.getLineColor()
        val routeName = rootView.findViewById<TextView>(R.id.route_name)
        routeName.text = transit?.getLineName()

        // Tinting needs API 21; on older devices the badge keeps its layout background. Colour
        // strings must be in a form Color.parseColor accepts, or it throws
        // IllegalArgumentException.
        if((routeBackgroundColor != null) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            routeName.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(routeBackgroundColor)))
            rootView.findViewById<TextView>(R.id.colored_route).setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(routeBackgroundColor)))
        }

        if(routeTextColor != null)  routeName.setTextColor(Color.parseColor(routeTextColor))
    }

    /**
     * The timestamp must be in epoch seconds to match the current millis divided by 1000. Division
     * truncates toward zero: diff 4000 gives "1h : 6min", diff -4000 gives hours -1 and minutes
     * -6, shown as "-1h : 6min", and diff 300 gives "5 min". abs keeps the minus sign on the hours
     * only.
     */
    fun formatCountdown(timestamp: Long): String {
        val now = GregorianCalendar.getInstance()

        now.timeZone = TimeZone.getTimeZone(transit?.getTimeZone(true))
        val nowTimestamp = now.getTimeInMillis() / 1000
        val diff = timestamp - nowTimestamp

        val hours = diff / 3600
        val minutes = diff % 3600 / 60

        if(hours == 0L) return "${minutes} min"
        else return "${hours}h : ${Math.abs(minutes)}min"
    }
}
