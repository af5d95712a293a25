/*
 * Shows a route as a list of rows, one per RouteStep, and picks each row type from the step's
 * travelMode string. The number chosen by getItemViewType selects the layout and holder in
 * onCreateViewHolder. onBindViewHolder casts the step to the matching subclass and passes it to
 * that holder, along with neighbouring steps where the holder needs them.
 */
package com.rensatix.android.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.rensatix.android.route.step.RouteStep
import com.rensatix.android.route.step.TransitStep
import com.rensatix.android.route.step.WalkEndStep
import com.rensatix.android.route.step.WalkStartStep
import com.rensatix.android.route.step.WalkStep
import com.rensatix.android.ui.util.inflate
import com.rensatix.android.visalia.R

class StepsAdapter(private val steps: ArrayList<RouteStep>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount() = steps.size

    /**
     * Any mode other than the four listed maps to 4, which gives a transfer row; for example,
     * "TRANSIT" gives 2 and a TransitViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        val step: RouteStep = steps[position]
        return when(step.travelMode) {
            "STARTING" -> 0
            "WALKING" -> 1
            "TRANSIT" -> 2
            "DESTINATION" -> 3
            else -> 4
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is StartingViewHolder -> {
                // A start row reads two further steps, so at least three steps must exist from
                // this position; otherwise indexing throws IndexOutOfBoundsException.
                val next: RouteStep = steps[position + 1]
                val afterNext: RouteStep = steps[position + 2]
                // The cast holds only if every "STARTING" step is a WalkStartStep; the casts below
                // depend on the same pairing of mode and subclass.
                val start: WalkStartStep = steps[position] as WalkStartStep

                holder.bindStarting(start, next, afterNext)
            }

            is WalkStepViewHolder -> {
                // A walk row reads both neighbours, so it must not be the first or last item in
                // the list.
                val previous: RouteStep = steps[position - 1]
                val next: RouteStep = steps[position + 1]
                val walk: WalkStep = steps[position] as WalkStep

                holder.bind(previous, walk, next)
            }

            is TransitViewHolder -> {
                val transit: TransitStep = steps[position] as TransitStep

                holder.bindTransit(transit)
            }

            is DestinationViewHolder -> {
                val destination: WalkEndStep = steps[position] as WalkEndStep

                holder.bindDestination(destination)
            }

            else -> (holder as TransferViewHolder).bindTransfer()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> {
                // Start and destination rows share row_step; each holder hides a different set of
                // connectors.
                val itemView = parent.inflate(R.layout.row_step, false)
                StartingViewHolder(itemView)
            }

            1 -> {
                val itemView = parent.inflate(R.layout.row_movement_step, false)
                WalkStepViewHolder(itemView)
            }

            2 -> {
                val itemView = parent.inflate(R.layout.row_transit_step, false)
                TransitViewHolder(itemView)
            }

            3 -> {
                val itemView = parent.inflate(R.layout.row_step, false)
                DestinationViewHolder(itemView)
            }

            else -> {
                val itemView = parent.inflate(R.layout.row_movement_step, false)
                TransferViewHolder(itemView)
            }
        }
    }
}
