/*
 * Map clustering item that ties a RouteStep to its marker position, title, snippet and icon
 * resource. With the no-argument constructor, iconRes stays -1. In that case reading the position,
 * title, snippet or step throws UninitializedPropertyAccessException.
 */
package com.rensatix.android.route.step

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem

class StepMarker : ClusterItem {
    private var iconRes: Int = -1
    private lateinit var position: LatLng
    private lateinit var title: String
    private lateinit var snippet: String
    private lateinit var step: RouteStep

    constructor(position: LatLng, title: String, snippet: String, iconRes: Int, step: RouteStep) {
        this.position = position
        this.title = title
        this.snippet = snippet
        this.iconRes = iconRes
        this.step = step
    }

    constructor()

    fun getIconRes() = iconRes

    fun getStep() = step

    override fun getPosition(): LatLng {
        return position
    }

    override fun getSnippet(): String {
        return snippet
    }

    override fun getTitle(): String {
        return title
    }
}
