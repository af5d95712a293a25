/*
 * Fills a route-step row for the trip's final walking point. It shows a location icon, the address
 * as the main line, the name beneath it and the step's detail as the time text. StepsAdapter
 * builds it for view type 3 on the shared row_step layout and calls bindDestination on each bind.
 */
package com.rensatix.android.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rensatix.android.route.step.WalkEndStep
import com.rensatix.android.visalia.R

class DestinationViewHolder(private val rootView: View):RecyclerView.ViewHolder(rootView) {
    private var destination: WalkEndStep? = null

    fun bindDestination(destination: WalkEndStep) {
        this.destination = destination

        val movementIcon = rootView.findViewById<ImageView>(R.id.movement_icon)
        movementIcon.setBackgroundResource(R.drawable.ic_location)

        val streetAddress = rootView.findViewById<TextView>(R.id.street_address)
        streetAddress.text = this.destination?.getAddress()

        val subAddress = rootView.findViewById<TextView>(R.id.sub_address)
        subAddress.text = this.destination?.getName()

        val timepoint = rootView.findViewById<TextView>(R.id.step_timepoint)
        timepoint.text = this.destination?.getDetail()

        // As the last row, it hides the top and bottom dividers and the bottom ellipsis, so no
        // connector is drawn above or below it.
        rootView.findViewById<ImageView>(R.id.dividerTop).visibility = View.GONE
        rootView.findViewById<ImageView>(R.id.dividerBottom).visibility = View.GONE
        rootView.findViewById<ImageView>(R.id.ellipsisBottom).visibility = View.GONE
    }
}
