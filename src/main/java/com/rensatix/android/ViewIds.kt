package com.rensatix.android

import com.rensatix.android.visalia.R

/**
 * The R.id values of the trip planner's step and search rows that the view holders look up.
 */
object ViewIds {
    val movement_icon = R.id.movement_icon
    val street_address = R.id.street_address
    val sub_address = R.id.sub_address
    val step_timepoint = R.id.step_timepoint
    val dividerTop = R.id.dividerTop
    val dividerBottom = R.id.dividerBottom
    val ellipsisTop = R.id.ellipsisTop
    val ellipsisBottom = R.id.ellipsisBottom
    val location_name = R.id.location_name
    val location_address = R.id.location_address
    val distanceView = R.id.distanceView
    val distanceIcon = R.id.distanceIcon
    val row_icon = R.id.row_icon
    val textView = R.id.textView
    val address = R.id.address
    val headsign = R.id.headsign
    val scheduled_placeholder = R.id.scheduled_placeholder
    val scheduled_text = R.id.scheduled_text
    val transit_depart_timepoint = R.id.transit_depart_timepoint
    val transit_arrive_timepoint = R.id.transit_arrive_timepoint
    val stop_number = R.id.stop_number
    val destination = R.id.destination
    val route_name = R.id.route_name
    val colored_route = R.id.colored_route
}
