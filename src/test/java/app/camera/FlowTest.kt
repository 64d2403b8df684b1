/*
 * Checks CaptureHelper as a flow stage. A source wraps a JobSource, a distinct stage (first
 * argument 4) takes a key selector, and a catch stage (first argument 3) takes a CatchAction. Each
 * collection runs to completion under runBlocking and records every emitted value, so the same
 * stage can be collected more than once and the results compared.
 */
package app.camera

import jobs.JobSource
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pipe.CatchAction
import streams.EventCollector
import streams.KeySelector

/** Catch, distinct and forwarding through the scheduler. */
@RunWith(RobolectricTestRunner::class)
class FlowTest {
    private class Values : EventCollector {
        val values = ArrayList<Any?>()
        override suspend fun emit(value: Any?) {
            values.add(value)
        }
    }

    private fun collect(flow: CaptureHelper) = Values().also { runBlocking { flow.collectOnce(it) } }.values

    /**
     * Turns the upstream error into its message and emits that as one more value.
     */
    private val action = object : CatchAction {
        override suspend fun handle(collector: EventCollector, error: Throwable) = collector.emit(error.message)
    }

    @Test
    fun distinctOverAScheduledJobSource() {
        val source = CaptureHelper(JobSource { c -> listOf(1, 1, 2, 2, 3).forEach { c.emit(it) } })
        // With the identity selector, repeated keys are dropped: 1,1,2,2,3 gives 1,2,3.
        val distinct = CaptureHelper(4, source, KeySelector { it })
        assertEquals(listOf(1, 2, 3), collect(distinct))
        // A second collection gives the same values, so seen keys do not carry over between
        // collections, and the source itself still emits all five.
        assertEquals(listOf(1, 2, 3), collect(distinct))
        assertEquals(listOf(1, 1, 2, 2, 3), collect(source))
    }

    @Test
    fun catchEmitsUpstreamValuesThenTheAction() {
        val failing = CaptureHelper(JobSource { c ->
            c.emit(1)
            c.emit(2)
            throw IllegalStateException("boom")
        })
        assertEquals(listOf(1, 2, "boom"), collect(CaptureHelper(3, failing, action)))
        // The upstream ends without an error, so the action adds nothing.
        assertEquals(listOf(1), collect(CaptureHelper(3, CaptureHelper(JobSource { it.emit(1) }), action)))
        val throwing = object : EventCollector {
            override suspend fun emit(value: Any?) = throw IllegalArgumentException("downstream")
        }
        // An error thrown by the downstream collector is not passed to the action but comes out of
        // collectOnce.
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { CaptureHelper(3, failing, action).collectOnce(throwing) }
        }
    }
}
