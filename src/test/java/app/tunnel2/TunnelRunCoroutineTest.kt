/*
 * Checks that TunnelRunCoroutine.run hands each flow value, null included, to the TunnelSettings
 * callback in emission order and returns once the flow completes, even with suspensions between
 * emissions.
 */
package app.tunnel2

import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Test
import settings.TunnelSettings

class TunnelRunCoroutineTest {
    @Test
    fun passesEveryValueInOrderUntilTheFlowCompletes() {
        val seen = mutableListOf<Any?>()
        val values = flow {
            for (v in listOf(1, null, "three")) {
                yield()
                emit(v)
            }
        }
        runBlocking { TunnelRunCoroutine(values, TunnelSettings { seen += it }).run() }
        assertEquals(listOf(1, null, "three"), seen)
    }
}
