// Stand-in for the tunnel run's collect lambda: kind 1 hands each collected value to the settings.
package collector

import kotlinx.coroutines.flow.FlowCollector
import settings.TunnelSettings

class TunnelScope(private val captured: Any, kind: Int) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        (captured as TunnelSettings).accept(value)
    }
}
