/*
 * Pairs window bounds, converted from a Rect into WindowBounds at construction, with window
 * insets, and compares instances by both values.
 */
package app.window

import android.graphics.Rect
import geometry.WindowBounds
import android.view.WindowInsets

class WindowMetrics(
    bounds: Rect,
    val windowInsets: WindowInsets,
) {
    val bounds: WindowBounds = WindowBounds(bounds)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as WindowMetrics
        if (bounds != other.bounds) return false
        if (windowInsets != other.windowInsets) return false
        return true
    }

    /**
     * Combines the two hashes with factor 31, matching the fields that equals compares.
     */
    override fun hashCode(): Int = (bounds.hashCode() * 31) + windowInsets.hashCode()

    override fun toString(): String = "WindowMetrics( bounds=$bounds, windowInsetsCompat=$windowInsets)"
}
