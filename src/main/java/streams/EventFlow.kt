/*
 * Push-based flow pieces: an upstream calls emit on a collector for each value, and collectors
 * chain to filter or forward values. DistinctCollector keeps its last key in a ValueRef that the
 * caller supplies. FlowErrors tells upstream failures apart from collector failures.
 */
package streams

import channels.Sink
import refs.ValueRef

/**
 * A flow that emits its values to a collector each time it is collected.
 */
interface EventFlow {
    suspend fun collectOnce(collector: EventCollector)
}

interface EventCollector {
    suspend fun emit(value: Any?)
}

fun interface KeySelector {
    fun key(value: Any?): Any?
}

/**
 * Passes a value on only when its key differs from the previous value's key.
 */
class DistinctCollector(
    private val previous: ValueRef,
    private val downstream: EventCollector,
    private val keySelector: KeySelector
) : EventCollector {

    override suspend fun emit(value: Any?) {
        // Keys are compared with equals; starting from ValueRef.EMPTY, keys A, A, B, A pass on A,
        // B and A.
        val key = keySelector.key(value)
        if (previous.value != key) {
            // Stored before forwarding, so the key counts as seen even if downstream throws.
            previous.value = key
            downstream.emit(value)
        }
    }
}

/**
 * Forwards values to the downstream collector. Kind 1 forwards each one through the sink.
 */
class ForwardingCollector(val kind: Int, private val downstream: EventCollector, private val sink: Sink) : EventCollector {

    override suspend fun emit(value: Any?) {
        when (kind) {
            1 -> sink.deliver(downstream, value)
        }
    }
}

object FlowErrors {

    /**
     * Collects the upstream into the collector and returns the error that the upstream threw, or
     * null when it completed. An error thrown by the collector itself is thrown on, not returned.
     */
    suspend fun catchFrom(upstream: EventFlow, collector: EventCollector): Throwable? {
        // Holds the exact throwable from the collector, so that identity can separate it from
        // upstream errors.
        var downstreamError: Throwable? = null
        try {
            upstream.collectOnce(object : EventCollector {
                override suspend fun emit(value: Any?) {
                    try {
                        collector.emit(value)
                    } catch (e: Throwable) {
                        downstreamError = e
                        throw e
                    }
                }
            })
        } catch (e: Throwable) {
            // An identity check: if the upstream catches the collector's error and throws a
            // different one, that different error is returned.
            if (e === downstreamError) {
                throw e
            }
            return e
        }
        return null
    }
}
