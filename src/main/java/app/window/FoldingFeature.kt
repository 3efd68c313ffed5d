/*
 * Holds a folding feature's bounds, type and state as a value object with field-wise equality and
 * a matching hash. The constructor rejects bounds with both zero width and zero height, and bounds
 * that touch neither the left nor the top window edge.
 */
package app.window

import geometry.WindowBounds

class FoldingFeature(
    val bounds: WindowBounds,
    val type: FoldingState,
    val state: FoldingState,
) {
    init {
        val startLeft = bounds.left
        val startTop = bounds.top
        // A 0×100 rectangle passes because only one dimension is zero; only a zero-size rectangle
        // fails.
        if (bounds.right - startLeft == 0 && bounds.bottom - startTop == 0) {
            throw IllegalArgumentException("Bounds must be non zero")
        }
        // Left 0 with top 500 passes; left 10 with top 20 throws.
        if (startLeft != 0 && startTop != 0) {
            throw IllegalArgumentException(
                "Bounding rectangle must start at the top or left window edge for folding features",
            )
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as FoldingFeature

        if (bounds != other.bounds) return false
        if (type != other.type) return false
        if (state != other.state) return false

        return true
    }

    override fun hashCode(): Int {
        var result = bounds.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + state.hashCode()
        return result
    }

    override fun toString(): String {
        val className = javaClass.simpleName
        return "$className { $bounds, type=$type, state=$state }"
    }
}
