/*
 * Fills the first row of a trip with an empty-circle icon, the start's name over its address, and
 * a leave-by time. StepsAdapter passes in the two steps that follow the start, because
 * WalkStartStep.formatLeaveByText derives that time from them. It is built for view type 0 on the
 * row_step layout.
 */
package com.rensatix.android.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rensatix.android.route.step.RouteStep
import com.rensatix.android.route.step.WalkStartStep
import com.rensatix.android.visalia.R

class StartingViewHolder(private val rootView: View): RecyclerView.ViewHolder(rootView) {
    private var starting: WalkStartStep? = null
    
    fun bindStarting(start: WalkStartStep, next: RouteStep, afterNext: RouteStep) {
        this.starting = start

        val movementIcon = rootView.findViewById<ImageView>(R.id.movement_icon)
        movementIcon.setBackgroundResource(R.drawable.ic_empty_circle)

        val streetAddress = rootView.findViewById<TextView>(R.id.street_address)
        streetAddress.text = this.starting?.getName()

        val subAddress = rootView.findViewById<TextView>(R.id.sub_address)
        subAddress.text = this.starting?.getAddress()

        val leaveByText = start.formatLeaveByText(next, afterNext)
        val timepoint = rootView.findViewById<TextView>(R.id.step_timepoint)
        timepoint.text = leaveByText

        // As the top row, only the upper divider and ellipsis are hidden. The lower ones are left
        // as the layout sets them, so the row can still link to the next step.
        rootView.findViewById<ImageView>(R.id.dividerTop).visibility = View.GONE
        rootView.findViewById<ImageView>(R.id.ellipsisTop).visibility = View.GONE
    }
}
