/*
 * Declares how values reach a collector and leaves the choice of thread to the implementation.
 */
package channels

import streams.EventCollector

/**
 * Delivers values to a collector, on whatever thread the sink chooses.
 */
interface Sink {
    suspend fun deliver(collector: EventCollector, value: Any?)
}
