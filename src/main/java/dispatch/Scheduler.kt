/*
 * Moves the delivery of values onto a chosen dispatcher.
 */
package dispatch

import channels.Sink
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import streams.EventCollector
import threads.PoolThreadFactory
import java.util.concurrent.Executors

/**
 * A Sink that delivers each value on its own dispatcher. The caller waits for each delivery, so
 * values arrive in the order they were sent.
 */
class Scheduler(private val dispatcher: CoroutineDispatcher) : Sink {

    override suspend fun deliver(collector: EventCollector, value: Any?) {
        // withContext suspends the caller until emit returns, and an exception from emit comes
        // back to the caller.
        withContext(dispatcher) {
            collector.emit(value)
        }
    }

    /**
     * Because DEFAULT has one thread, deliveries from all of its callers run one at a time.
     */
    companion object {
        /** Delivers on a single background thread. */
        val DEFAULT = Scheduler(Executors.newSingleThreadExecutor(PoolThreadFactory()).asCoroutineDispatcher())
    }
}
