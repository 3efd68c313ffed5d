/*
 * Tests FoldingFeature bounds validation and WindowLayoutCollector's listener lifecycle under
 * Robolectric. The collector runs inside callbackFlow, and first() takes the first layout the
 * backend reports and then cancels the flow. After that the backend must hold no listeners.
 */
package app.window

import android.app.Activity
import backend.LayoutBackend
import geometry.WindowBounds
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WindowLayoutTest {
    private val fold = FoldingState("FOLD", null)
    private val flat = FoldingState("FLAT", null)

    @Test
    fun foldingFeatureRefusesEmptyOrInnerBounds() {
        // All-zero bounds and a zero-width line from 200 to 800 are refused, while the zero-width
        // line from 0 to 2000 below is accepted.
        assertThrows(IllegalArgumentException::class.java) { FoldingFeature(WindowBounds(0, 0, 0, 0), fold, flat) }
        assertThrows(IllegalArgumentException::class.java) { FoldingFeature(WindowBounds(300, 200, 300, 800), fold, flat) }
    }

    @Test
    fun collectsLayoutFromBackendAndRemovesListenerOnClose() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val layout = listOf(FoldingFeature(WindowBounds(500, 0, 500, 2000), fold, flat))
        val backend = LayoutBackend(layout)
        val tracker = FoldingState("tracker", backend)
        val got = runBlocking {
            callbackFlow<Any> { WindowLayoutCollector(tracker, activity).collect(this) }.first()
        }
        assertEquals(layout, got)
        assertTrue(backend.listeners.isEmpty())
    }
}
