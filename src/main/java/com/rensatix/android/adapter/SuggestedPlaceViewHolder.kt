package com.rensatix.android.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rensatix.android.route.step.StopInfo
import com.rensatix.android.visalia.R

class SuggestedPlaceViewHolder(private val rootView: View
): RecyclerView.ViewHolder(rootView) {

    /**
     * The sequence value is treated as a distance in meters.
     */
    fun bindSuggestedPlace(suggestedPlace: StopInfo, isRecent: Boolean) {
        val name = rootView.findViewById<TextView>(R.id.location_name)
        name.text = suggestedPlace.getName()

        val placeAddress = rootView.findViewById<TextView>(R.id.location_address)
        placeAddress.text = suggestedPlace.getAddress()

        // distance from sequence
        suggestedPlace.getSequence()?.let { meters:Int ->
            val distance = formatDistance(meters)
            val distanceView = rootView.findViewById<TextView>(R.id.distanceView)
            distanceView.text = distance
            distanceView.visibility = View.VISIBLE
        } ?: run {
            // INVISIBLE rather than GONE keeps the row's space, so rows stay aligned.
            val distanceView = rootView.findViewById<TextView>(R.id.distanceView)
            distanceView.visibility = View.INVISIBLE
        }

        if (isRecent) {
            rootView.findViewById<ImageView>(R.id.distanceIcon).setImageResource(R.drawable.ic_recently_searched)
        } else {
            // A recycled holder may still show the recent icon.
            rootView.findViewById<ImageView>(R.id.distanceIcon).setImageResource(R.drawable.ic_location)
        }
    }

    /**
     * Below one mile two decimals are shown, otherwise whole miles. For example, 500 gives "0.31
     * mi" and 2000 gives 1.2427, which shows as "1 mi". String.format uses the default locale, so
     * the decimal mark may be a comma.
     */
    fun formatDistance(meters: Int): String {
        /* One meter is equal to 0.000621371 miles */
        val miles:Double = (meters) * 0.000621371

        // if distance is less than a mile, we want more precision than .toInt() or .toFloat()
        // size of meter in mile: 0.000621371

        return if (miles < 1) String.format("%.2f mi", miles)
        else String.format("%.0f mi", miles)
    }
}
