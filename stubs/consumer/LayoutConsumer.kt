// Stand-in for androidx.window's direct executor: runs each layout report on the calling thread.
package consumer

import java.util.concurrent.Executor

class LayoutConsumer : Executor {
    override fun execute(command: Runnable) = command.run()
}
