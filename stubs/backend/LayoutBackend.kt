// Stand-in for the device's window-extension backend (a device stand-in; Robolectric has none):
// it keeps the registered layout listeners and reports the current layout to each new one.
package backend

import android.app.Activity
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.function.Consumer

class LayoutBackend(private val current: Any) {
    val listeners = CopyOnWriteArrayList<Consumer<Any>>()

    fun addListener(activity: Activity, executor: Executor, listener: Consumer<Any>) {
        listeners.add(listener)
        executor.execute { listener.accept(current) }
    }

    fun removeListener(listener: Consumer<Any>) {
        listeners.remove(listener)
    }
}
