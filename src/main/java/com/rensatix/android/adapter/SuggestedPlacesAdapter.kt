/*
 * Lists place suggestions, one search_result_row each. A tap goes to one of two listeners, chosen
 * by the showRecent flag given at construction: recent-search lists report to PlaceSelectListener,
 * and others report to PlaceClickListener. The caller passes the reported position to getPlace to
 * look up the StopInfo, and can replace the list with setPlaces.
 */
package com.rensatix.android.adapter

import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.rensatix.android.route.step.StopInfo
import com.rensatix.android.ui.util.inflate
import com.rensatix.android.visalia.R
import android.view.ViewGroup

class SuggestedPlacesAdapter(suggestedPlaces: ArrayList<StopInfo>, private var showRecent: Boolean)
    : RecyclerView.Adapter<SuggestedPlaceViewHolder>() {
	private var places = suggestedPlaces
    private var clickListener: PlaceClickListener? = null
    private var selectListener: PlaceSelectListener? = null

    interface PlaceClickListener { fun onPlaceClick(position: Int) }
    interface PlaceSelectListener { fun onPlaceSelect(position: Int) }

    override fun getItemCount(): Int = places.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuggestedPlaceViewHolder {
        val itemView = parent.inflate(R.layout.search_result_row, false)
        return SuggestedPlaceViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: SuggestedPlaceViewHolder, position: Int) {
        val place = places[position]
        holder.bindSuggestedPlace(place, showRecent)
        // The listener is set again on every bind and reads holder.adapterPosition at tap time, so
        // it reports the row's current position rather than the one it was bound at. If the
        // matching listener is unset, a tap does nothing.
        holder.itemView.findViewById<RelativeLayout>(R.id.search_result_container).setOnClickListener {
            if (this.clickListener != null && !isShowRecent())  clickListener?.onPlaceClick(holder.adapterPosition)
            if (this.selectListener != null && isShowRecent())  selectListener?.onPlaceSelect(holder.adapterPosition)
        }
    }

    fun isShowRecent(): Boolean = this.showRecent

	fun setPlaces(suggestions: ArrayList<StopInfo>) {
		// Keeps the passed list itself, with no copy, and redraws every row.
		this.places = suggestions
		this.notifyDataSetChanged()
	}
    fun setClickListener(callback: PlaceClickListener) {
        this.clickListener = callback
    }
    fun setSelectListener(callback: PlaceSelectListener) {
        this.selectListener = callback
    }
    fun getPlace(position: Int): StopInfo = places[position]
}
