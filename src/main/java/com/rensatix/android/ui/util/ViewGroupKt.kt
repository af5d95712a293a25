package com.rensatix.android.ui.util

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * Inflates the given layout with this view group as its parent.
 */
fun ViewGroup.inflate(layoutRes: Int, attachToRoot: Boolean = false): View {
    // With attachToRoot false the inflated view is returned unattached but gets this group's
    // layout params; with true the parent is returned.
    return LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)
}
