/*
 * Collects the given flow into a TunnelScope built from the settings, suspending until collection
 * ends.
 */
package app.tunnel2

import collector.TunnelScope
import kotlinx.coroutines.flow.Flow
import settings.TunnelSettings

class TunnelRunCoroutine(
    private val flow: Flow<Any?>,
    private val settings: TunnelSettings,
) {
    suspend fun run() {
        flow.collect(TunnelScope(settings, 1))
    }
}
