// Stand-in for androidx.window's awaitClose cleanup lambda: kind 1 removes the layout listener
// from the tracker's backend.
package callback

import app.window.FoldingState
import backend.LayoutBackend
import java.util.function.Consumer

class LayoutCallback(kind: Int, private val source: Any, private val listener: Any) : () -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        ((source as FoldingState).backend as LayoutBackend).removeListener(listener as Consumer<Any>)
    }
}
