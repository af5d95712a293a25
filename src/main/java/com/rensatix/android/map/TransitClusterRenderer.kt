/*
 * Renders route step markers on a Google Map through the maps utility clustering library, drawing
 * each item as its own bitmap icon and never as a cluster. The constructor builds one ImageView
 * and one IconGenerator, and every marker render reuses them. Before each item is drawn, the view
 * is resized and given the item's icon, the generator background is set to either a ringed dot or
 * transparent, and makeIcon turns the result into the marker bitmap. Because that state is shared,
 * each render sets size and background itself rather than relying on the previous one.
 */
package com.rensatix.android.map

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.view.ViewGroup
import android.widget.ImageView
import com.rensatix.android.route.step.StepMarker
import com.rensatix.android.route.step.WalkEndStep
import com.rensatix.android.visalia.R
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.google.maps.android.ui.IconGenerator
import kotlin.math.min

class TransitClusterRenderer(
    private val context: Context,
    map: GoogleMap,
    clusterManager: ClusterManager<StepMarker>
) : DefaultClusterRenderer<StepMarker>(context, map, clusterManager) {

    /**
     * Draws the shared imageView with its current background into a bitmap; the content view and
     * first background are set in init, and the background is swapped per marker.
     */
    private val iconGenerator = IconGenerator(context.applicationContext)
    private val imageView: ImageView
    private val markerWidth: Int
    private val markerHeight: Int
    private var dotDrawable: ShapeDrawable? = null
    private val density: Float
    /** The ringed background of every marker but the destination, built once. */
    private val markerBackground: LayerDrawable

    init {
        imageView = ImageView(context.applicationContext)
        markerWidth = context.resources.getDimension(R.dimen.marker_default).toInt()
        markerHeight = context.resources.getDimension(R.dimen.marker_default).toInt()
        imageView.layoutParams = ViewGroup.LayoutParams(markerWidth, markerHeight)

        // createBackground insets by density, so it is read first.
        density = context.resources.displayMetrics.density

        markerBackground = createBackground()
        iconGenerator.setContentView(imageView)
        iconGenerator.setBackground(markerBackground)
        imageView.setPadding(0, 0, 0, 0)
    }

    override fun onBeforeClusterItemRendered(item: StepMarker, markerOptions: MarkerOptions) {
        // This resizes the shared view and swaps the generator background to transparent for the
        // destination icon, and restores both for the others.
        if (item.getStep() is WalkEndStep) {
            val width = context.resources.getDimension(R.dimen.destination_marker).toInt()
            val height = context.resources.getDimension(R.dimen.destination_marker).toInt()
            imageView.layoutParams.width = width
            imageView.layoutParams.height = height
            val background = ColorDrawable(Color.TRANSPARENT)
            iconGenerator.setBackground(background)
        } else {
            // Every other marker gets the default size and ringed background back.
            imageView.layoutParams.width = markerWidth
            imageView.layoutParams.height = markerHeight
            iconGenerator.setBackground(markerBackground)
        }
        imageView.setImageResource(item.getIconRes())
        // makeIcon measures and draws the view with whichever background was set just above, so it
        // must follow both the size and background updates.
        val icon = iconGenerator.makeIcon()
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon)).title(item.title)
    }

    /**
     * Maps cluster size to a hue that falls quadratically from 220 at size 0 to 0 at size 300 or
     * more, at full saturation and 0.6 value; for example, size 100 gives (200*200)/90000 ≈ 0.444
     * and a hue of about 98.
     */
    override fun getColor(clusterSize: Int): Int {
        val maxSize = 300f
        val maxValue =  90000f // maxSize * maxSize
        val scaledSize = maxSize - min(clusterSize.toFloat(), maxSize)
        val scaleFactor = (scaledSize * scaledSize) / maxValue
        val hue = scaleFactor * 220

        return Color.HSVToColor(floatArrayOf(hue, 1f, .6f))
    }

    private fun createBackground(): LayerDrawable {
        val outline: ShapeDrawable
        dotDrawable = ShapeDrawable(OvalShape())

        outline = ShapeDrawable(OvalShape())
        outline.paint.color = context.resources.getColor(R.color.stop_marker_outline)
        // Layer order matters: index 0, the outline, is drawn first, and index 1, the dot, is
        // drawn on top of it.
        val background = arrayOf<Drawable>(outline, dotDrawable!!)

        val layerDrawable = LayerDrawable(background)
        // Inset the dot inside the outline
        val inset = (density * 3).toInt()
        layerDrawable.setLayerInset(1, inset, inset, inset, inset)
        return layerDrawable
    }

    /**
     * Returning false for every cluster makes each StepMarker render as its own marker, whatever
     * the clustering algorithm groups together.
     */
    override fun shouldRenderAsCluster(cluster: Cluster<StepMarker>): Boolean {
        return false
    }
}
