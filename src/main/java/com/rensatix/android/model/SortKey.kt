/*
 * Holds three mutable ints and orders keys by first, then second, then third, so (1, 9, 9) sorts
 * before (2, 0, 0).
 */
package com.rensatix.android.model

import java.util.Comparator

class SortKey(var first: Int, var second: Int, var third: Int) : Comparable<SortKey> {
    override fun compareTo(other: SortKey): Int {
        return comparator.compare(this, other)
    }

    companion object {
        // Orders by first, then second, then third.
        private val comparator = Comparator.comparingInt { it: SortKey -> it.first }
            .thenComparingInt { it.second }
            .thenComparingInt { it.third }
    }
}
