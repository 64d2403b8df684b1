/*
 * Wraps a suspending job as an upstream, and names the future type used for pending results.
 */
package jobs

import sources.Upstream
import streams.EventCollector
import java.util.concurrent.CompletableFuture

/**
 * An upstream whose job emits its values to each collector; get() gives the job.
 */
class JobSource(private val job: suspend (EventCollector) -> Unit) : Upstream {

    override fun get(): Any = job

    override suspend fun collectOnce(collector: EventCollector) {
        // Runs the job again for each collect call, so every collector gets its own emissions.
        job(collector)
    }
}

/**
 * A result that completes once the work it stands for is done.
 */
typealias PendingResult = CompletableFuture<Any?>
