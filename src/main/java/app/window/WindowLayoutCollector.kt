/*
 * Registers a layout listener for the activity through the source's backend, forwarding updates to
 * the producer scope via an ActivityCallback, and keeps the producer open until the channel
 * closes.
 */
package app.window

import adapter.ActivityCallback
import android.app.Activity
import backend.LayoutBackend
import callback.LayoutCallback
import consumer.LayoutConsumer
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

class WindowLayoutCollector(
    private val source: FoldingState,
    private val activity: Activity,
) {
    suspend fun collect(scope: ProducerScope<Any>) {
        val callback = ActivityCallback(scope, 1)
        // Throws ClassCastException if the backend is not a LayoutBackend.
        val backend = source.backend as LayoutBackend
        backend.addListener(activity, LayoutConsumer(), callback)
        // Suspends until the channel is closed, then runs the cleanup callback
        scope.awaitClose(LayoutCallback(1, source, callback))
    }
}
