/*
 * Orders stream quality options by resolution, highest first, by comparing b against a.
 */
package com.example.ui.components

import com.example.ui.StreamQualityOption

internal class ResolutionDescendingComparator : Comparator<StreamQualityOption> {
    override fun compare(a: StreamQualityOption, b: StreamQualityOption): Int =
        compareValues(b.resolution, a.resolution)
}
