// Stand-in for the tunnel settings callback of the run coroutine: receives each value of the run's
// flow, in order.
package settings

fun interface TunnelSettings {
    fun accept(value: Any?)
}
