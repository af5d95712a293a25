/*
 * Fills one walking row of a route list: it sets a walking icon and text built from the walk's
 * duration and distance. When a mid-route walk leads into a transit step, it also adds the time to
 * leave. That time is the transit departure minus the walk's duration in seconds, which
 * TransitStep.formatTimeIn works out.
 */
package com.rensatix.android.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rensatix.android.route.step.RouteStep
import com.rensatix.android.route.step.TransitStep
import com.rensatix.android.route.step.WalkStartStep
import com.rensatix.android.route.step.WalkStep
import com.rensatix.android.visalia.R
import java.text.SimpleDateFormat
import java.util.Locale

class WalkStepViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
    fun bind(previousStep: RouteStep, walking: WalkStep, nextStep: RouteStep) {

        val rowIcon = view.findViewById<ImageView>(R.id.row_icon)
        rowIcon.setBackgroundResource(R.drawable.ic_walking)

        val walkingTimePattern = view.context.resources.getString(R.string.walking_time)
        val walkingTime = walking.duration?.getString("text")
        val walkDuration = walking.duration?.getLong("value")
        val walkDistance = walking.distance?.getString("text")
        val walkingTimeText = String.format(walkingTimePattern, walkingTime, walkDistance)
        // The leave-by time is skipped for the first walk of the route and when no transit step
        // follows. Example: a bus departs at 8:30 AM and the walk's duration value is 300, so the
        // row ends with "leave by 8:25 AM".
        if (previousStep !is WalkStartStep && nextStep is TransitStep && walkDuration != null) {
            val timeText =  nextStep.formatTimeIn(walkDuration, SimpleDateFormat("h:mm a", Locale.US))
            val leaveByText = String.format("$walkingTimeText, leave by %s", timeText)
            val textView = view.findViewById<TextView>(R.id.textView)
            textView.text = leaveByText
        } else {
            val textView = view.findViewById<TextView>(R.id.textView)
            textView.text = walkingTimeText
        }
    }
}
