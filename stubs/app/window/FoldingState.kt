// Stand-in for androidx.window's folding-feature type/state constants and its layout tracker:
// a named value compared by identity, which in the tracker role carries the window backend.
package app.window

class FoldingState(val description: String?, val backend: Any?) {
    override fun toString(): String = description.toString()
}
