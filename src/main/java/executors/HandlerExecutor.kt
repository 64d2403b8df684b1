/*
 * Adapts a Handler to Executor so that executor-based code can run on a looper thread.
 */
package executors

import android.os.Handler
import java.util.concurrent.Executor

/**
 * Runs each command by posting it to the handler, so it runs on the handler's thread.
 */
class HandlerExecutor(private val handler: Handler) : Executor {

    override fun execute(command: Runnable) {
        handler.post(command)
    }
}
