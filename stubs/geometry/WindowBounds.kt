// Stand-in for androidx.window's Bounds: an immutable rectangle that compares by its four edges.
package geometry

import android.graphics.Rect

data class WindowBounds(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    constructor(rect: Rect) : this(rect.left, rect.top, rect.right, rect.bottom)
}
