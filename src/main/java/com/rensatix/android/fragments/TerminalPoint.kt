package com.rensatix.android.fragments

/** TerminalPoint represents a start or end point. */
 enum class TerminalPoint {
    /**
     * Only two values exist, so a route is described by its two ends.
     */
    START, END
}
