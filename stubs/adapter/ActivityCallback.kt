// Stand-in for androidx.window's layout listener lambda: kind 1 sends each reported layout into
// the collecting flow's channel.
package adapter

import java.util.function.Consumer
import kotlinx.coroutines.channels.ProducerScope

class ActivityCallback(private val captured: Any, kind: Int) : Consumer<Any> {
    @Suppress("UNCHECKED_CAST")
    override fun accept(value: Any) {
        (captured as ProducerScope<Any>).trySend(value)
    }
}
