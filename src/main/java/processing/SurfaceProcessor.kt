/*
 * Runs work for a processor on one background thread and lets it refuse work after release. Tasks
 * run in submission order on the single-thread executor. The released flag is read when each task
 * starts, not when it is submitted, so setting it turns every task still queued into an onFailure
 * call.
 */
package processing

import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Processes camera frames into the outputs that it holds, on its own thread. execute runs a task
 * there, or calls onFailure instead once the processor is released.
 */
open class SurfaceProcessor {
    val released = AtomicBoolean(false)
    val outputs: MutableList<SurfaceOutput> = Collections.synchronizedList(ArrayList())
    private val executor = Executors.newSingleThreadExecutor()

    fun execute(task: Runnable, onFailure: () -> Unit) {
        executor.execute {
            if (released.get()) {
                onFailure()
            } else {
                task.run()
            }
        }
    }
}

/**
 * A surface that a processor writes to, until it is closed.
 */
class SurfaceOutput {
    var closed = false

    fun close() {
        closed = true
    }
}

/**
 * Describes an output by its target bits (1 preview, 2 video capture, 4 image capture).
 */
class OutputSpec(val target: Int)
