/*
 * Draws a route on a Google Map, with one polyline per step that has an encoded path and one
 * marker per step that has the needed location, then moves the camera to fit the drawn paths. draw
 * and clear form a pair guarded by the drawn flag, so repeated draw calls add nothing until clear
 * has removed the polylines and markers. The ClusterManager and TransitClusterRenderer are created
 * on the first draw and kept across clear. Markers go through the manager rather than straight
 * onto the map, so they appear only once cluster() runs.
 */
package com.rensatix.android.route.step

import android.content.Context
import android.graphics.Color
import com.rensatix.android.map.ClusterAlgorithm
import com.rensatix.android.map.TransitClusterRenderer
import com.rensatix.android.visalia.R
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Dash
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.PatternItem
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.maps.android.PolyUtil
import com.google.maps.android.clustering.ClusterManager
import java.util.LinkedList

class RouteOverlay(
    private val context: Context,
    private val steps: ArrayList<RouteStep>,
    private val map: GoogleMap
) {
    private val gapItem: PatternItem = Gap(GAP_LENGTH)
    private val dashItem: PatternItem = Dash(DASH_LENGTH)
    private val dashPattern = listOf(gapItem, dashItem)
    private val polylines = arrayListOf<Polyline>()
    private var bounds: LatLngBounds? = null
    private var clusterManager: ClusterManager<StepMarker>? = null
    private var renderer: TransitClusterRenderer? = null
    private val markers = arrayListOf<StepMarker>()

    /**
     * True between a completed draw and the next clear; each of the two methods does nothing while
     * the flag is in the other state.
     */
    private var drawn = false

    fun draw() {
        if (!drawn) {
            // Setup cluster
            if (clusterManager == null) {
                clusterManager = ClusterManager(context, map)
            }
            if (renderer == null) {
                renderer = TransitClusterRenderer(context, map, clusterManager!!)
                // The custom algorithm and renderer are attached only when the renderer is first
                // made, so later draws reuse the same manager setup.
                clusterManager!!.algorithm = ClusterAlgorithm()
                clusterManager!!.renderer = renderer
            }

            var boundsBuilder = LatLngBounds.builder()
            // Create list of polylines and corresponding RouteStep class
            val stepPaths = arrayListOf<Pair<List<LatLng>, Class<*>>>()
            // Transit steps in route order, taken one per transit path below to pick that path's
            // line colour.
            val transitSteps = LinkedList<RouteStep>()

            for (step in steps) {
                // Transfer steps get neither a path nor a marker.
                if (step.travelMode == "TRANSFER") {
                    continue
                }
                val poly = PolyUtil.decode(step.polyline)
                if (poly.isNotEmpty()) {
                    stepPaths.add(Pair(poly, step.javaClass))
                }

                // The casts rely on the travel mode matching the step class (for example, STARTING
                // must be a WalkStartStep); otherwise a ClassCastException is thrown.
                val title = if (step.travelMode == "WALKING") {
                    "Walk to next stop"
                } else if (step.travelMode ==  "STARTING") {
                    (step as WalkStartStep).getName()
                } else if (step.travelMode ==  "DESTINATION") {
                    (step as WalkEndStep).getAddress()
                } else {
                    (step as TransitStep).getArrivalStopName()
                }
                val snippet = if (step is WalkStartStep) {
                    step.getAddress()
                } else if (step is WalkEndStep) {
                    step.getName()
                } else {
                    ""
                }
                // The destination marker sits at the step's end and uses the destination icon,
                // which the renderer draws larger on a transparent background; other steps are
                // marked at their start, and a null location skips the marker.
                if (step is WalkEndStep) {
                    step.endLocation?.also {
                        val stepMarker = StepMarker(it, title, snippet, R.drawable.ic_destination_marker, step)
                        clusterManager!!.addItem(stepMarker)
                        markers.add(stepMarker)
                    }
                } else {
                    step.startLocation?.also {
                        val stepMarker = StepMarker(it, title, snippet, R.drawable.ic_marker, step)
                        clusterManager!!.addItem(stepMarker)
                        markers.add(stepMarker)
                    }
                }

                if (step is TransitStep) {
                    transitSteps.add(step)
                }
            }

            for (p in stepPaths) {
                val latLngList = p.first
                val stepClass = p.second

                // Setup polyline
                val polylineOptions = PolylineOptions()
                polylineOptions.addAll(latLngList)
                // Classes are compared exactly, so a path whose step class is neither WalkStep nor
                // TransitStep keeps the default polyline colour and pattern.
                if (stepClass == WalkStep::class.java) {
                    polylineOptions.color(Color.BLACK)
                    polylineOptions.pattern(dashPattern)
                } else if (stepClass == TransitStep::class.java && transitSteps.isNotEmpty()) {
                    val step = transitSteps.remove() as TransitStep
                    // A null or empty colour falls back to black; a non-empty value that
                    // Color.parseColor cannot read throws IllegalArgumentException.
                    val lineColor = if (step.getLineColor().isNullOrEmpty()) {
                        Color.BLACK
                    } else {
                        Color.parseColor(step.getLineColor())
                    }
                    polylineOptions.color(lineColor)
                }

                val polyline = map.addPolyline(polylineOptions)
                polylines.add(polyline)

                if (bounds == null) {
                    for (latLng in latLngList) {
                        boundsBuilder.include(latLng)
                    }
                }
            }

            if (bounds == null) {
                // LatLngBounds.Builder.build throws IllegalStateException if no point was
                // included, so draw needs at least one decoded path.
                bounds = boundsBuilder.build()
            }

            val cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, MAP_PADDING)
            map.animateCamera(cameraUpdate)
            // The added markers are rendered here, which is when TransitClusterRenderer builds
            // each icon.
            clusterManager!!.cluster()

            drawn = true
        }
    }

    fun clear() {
        if (drawn) {
            for (polyline in polylines) {
                polyline.remove()
            }
            polylines.clear()

            for (marker in markers) {
                // Items are removed from the manager, and the re-cluster below takes their
                // rendered markers off the map; the manager and renderer stay for the next draw.
                clusterManager?.removeItem(marker)
            }
            markers.clear()
            clusterManager?.cluster()

            bounds = null
            drawn = false
        }
    }

    companion object {
        private const val MAP_PADDING = 200
        /**
         * Dash and gap lengths in pixels for walking paths, whose pattern alternates a gap and
         * then a dash.
         */
        private const val DASH_LENGTH = 20f
        private const val GAP_LENGTH = 20f
    }
}
