/*
 * Fills a transfer row with a transfer icon and the localized R.string.transfer text. It takes no
 * step data, so every transfer row looks the same; StepsAdapter builds it for every unrecognised
 * travel mode.
 */
package com.rensatix.android.adapter

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rensatix.android.visalia.R

class TransferViewHolder(private val rootView: View):RecyclerView.ViewHolder(rootView) {

    fun bindTransfer() {
        val rowIcon = rootView.findViewById<ImageView>(R.id.row_icon)
        rowIcon.setBackgroundResource(R.drawable.ic_transfer)

        val context: Context = rootView.context
        val message: String = context.resources.getString(R.string.transfer)

        val textView = rootView.findViewById<TextView>(R.id.textView)
        textView.text = message
    }
}
