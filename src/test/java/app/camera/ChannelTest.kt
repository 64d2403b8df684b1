/*
 * Checks CaptureHelper on the channel side, with each test building it through a different
 * constructor and driving it from the other end of an in-process HostMessenger or a fresh
 * collaborator. Scanner results reach the other side only between a "listen" and a "cancel" sent
 * to the helper's channel handler, and they are delivered only once the Robolectric main looper is
 * idled. Key events go out as maps and come back as handled flags on a ResponseCallback, and a
 * missing answer counts as not handled. The last two tests check that shared or set-up state is
 * made only once across repeated calls.
 */
package app.camera

import android.os.Looper
import android.view.KeyCharacterMap
import android.view.KeyEvent
import base.EventBuilder
import camerainternal.ResponseCallback
import engine.ErrorSink
import host.HostMessenger
import keychannel.KeyEventChannel
import keys.CharacterCombiner
import loader.EngineLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import shared.ScannerInit
import shared.ScannerOptions
import storage.EventStore
import threads.PoolThreadFactory
import transport.SendContext
import vision.TaskHandler
import vision.VisionInit
import java.util.concurrent.ThreadPoolExecutor

/** The channel side: scanner events, key events, responses and the engine loader. */
@RunWith(RobolectricTestRunner::class)
class ChannelTest {
    /**
     * JUnit makes a new instance for each test method, so each test starts with a messenger that
     * has no handlers on either side.
     */
    private val messenger = HostMessenger()

    @Test
    fun scannerResultsReachTheListenerInOrderUntilCancel() {
        val name = "dev.example.mobile_scanner/scanner/event"
        val received = ArrayList<Any?>()
        messenger.setOtherSideHandler(name) { event, _ -> received.add(event) }
        val helper = CaptureHelper(messenger)
        // This result is posted before any "listen", so it must not appear in what the other side
        // received.
        helper.postResult(mapOf("n" to 0))
        // Runs whatever the post queued on the main looper now; without this, a queued n=0 would
        // run after "listen" and could not be told apart from the later results.
        shadowOf(Looper.getMainLooper()).idle()
        // This goes to the handler the helper set on this channel, and results are forwarded from
        // here on.
        messenger.sendFromOtherSide(name, mapOf("method" to "listen"))
        // Posts from a worker thread; join makes both posts finish before the looper is idled, so
        // the expected order n=1, n=2 is the order of posting.
        val poster = Thread {
            helper.postResult(mapOf("n" to 1))
            helper.postResult(mapOf("n" to 2))
        }
        poster.start()
        poster.join()
        shadowOf(Looper.getMainLooper()).idle()
        // After "cancel", the n=3 result must be dropped even though the looper is idled again.
        messenger.sendFromOtherSide(name, mapOf("method" to "cancel"))
        helper.postResult(mapOf("n" to 3))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(mapOf("n" to 1), mapOf("n" to 2)), received)
    }

    @Test
    fun keyEventsAreForwardedAndAnswered() {
        val sent = ArrayList<Map<*, *>>()
        messenger.setOtherSideHandler("app/keyevent") { message, reply ->
            sent.add(message as Map<*, *>)
            // Answers handled=true only for a keydown, so the down callback gets true and the up
            // callback gets false.
            reply(mapOf("handled" to (message["type"] == "keydown")))
        }
        val helper = CaptureHelper(KeyEventChannel(messenger))
        val down = ResponseCallback()
        helper.onKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A), down)
        val up = ResponseCallback()
        helper.onKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A), up)
        val multiple = ResponseCallback()
        // An ACTION_MULTIPLE event is never sent, since only two maps reach the handler, and its
        // callback still gets false.
        helper.onKeyEvent(KeyEvent(KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_A), multiple)
        assertEquals(listOf(true, false, false), listOf(down.result, up.result, multiple.result))
        // KEYCODE_A is sent as the lowercase character "a" together with its type.
        assertEquals(listOf("keydown" to "a", "keyup" to "a"), sent.map { it["type"] to it["character"] })

        val unanswered = ResponseCallback()
        // A fresh messenger has no other-side handler, so the reply is null, and the helper turns
        // that into false rather than leaving the result unset.
        CaptureHelper(KeyEventChannel(HostMessenger())).onKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A), unanswered)
        assertEquals(false, unanswered.result)
    }

    @Test
    fun deadKeysCombineWithTheNextCharacter() {
        val combiner = CharacterCombiner()
        // A code carrying the COMBINING_ACCENT bit comes back as the plain accent and stays
        // pending, so the next character combines with it: '`' then 'a' gives 'à'.
        assertEquals('`', combiner.applyCombiningCharacter('`'.code or KeyCharacterMap.COMBINING_ACCENT))
        assertEquals('à', combiner.applyCombiningCharacter('a'.code))
        // The combination used up the pending accent, so a second 'a' comes back unchanged.
        assertEquals('a', combiner.applyCombiningCharacter('a'.code))
        combiner.applyCombiningCharacter('`'.code or KeyCharacterMap.COMBINING_ACCENT)
        // The accent has no combined form with 'q', so the result is just 'q' and the accent is
        // dropped.
        assertEquals('q', combiner.applyCombiningCharacter('q'.code))
        assertNull(combiner.applyCombiningCharacter(0))
    }

    @Test
    fun resetClearsThePendingResponseAndReports() {
        val callback = ResponseCallback().apply {
            result = true
            pending = true
        }
        val reports = ArrayList<String>()
        CaptureHelper(0, callback, object : ErrorSink {
            override fun report(message: String) {
                reports.add(message)
            }
        }).resetState("lost")
        assertNull(callback.result)
        assertFalse(callback.pending)
        // The reason passed to resetState reaches the ErrorSink exactly once.
        assertEquals(listOf("lost"), reports)
    }

    @Test
    fun sharedEngineLoaderIsBuiltOnce() {
        val helper = CaptureHelper.getSharedInstance()
        assertSame(helper, CaptureHelper.getSharedInstance())
        val loader = helper.primary as EngineLoader
        // Getting the shared instance neither initializes nor starts the loader.
        assertFalse(loader.initialized || loader.started)
        val factory = (loader.executor as ThreadPoolExecutor).threadFactory as PoolThreadFactory
        // The count is read first because the shared instance, and with it its thread factory, may
        // already have made threads before this test.
        val before = factory.count
        // The task returns the name of the pool thread that ran it, and this first submission
        // makes exactly one new thread.
        assertTrue(loader.executor!!.submit<String> { Thread.currentThread().name }.get().startsWith("pool-thread-"))
        assertEquals(before + 1, factory.count)
    }

    @Test
    fun scannerClientsSetUpOnce() {
        // create is called twice, but the one-time scanner set-up must still run only once.
        val scanner = CaptureHelper.create()
        CaptureHelper.create()
        val store = EventStore(RuntimeEnvironment.getApplication(), EventStore.Config(1))
        // The vision client is also built twice, both times from one TaskHandler, and
        // VisionInit.setUps must stay at 1.
        val vision = CaptureHelper(TaskHandler(store, ArrayList(), SendContext("cct", 0, null), 3))
        CaptureHelper(vision.primary as TaskHandler)
        assertEquals(listOf(10, 0, 11, 1), listOf(scanner.kind, (scanner.secondary as ScannerOptions).kind, vision.kind,
            (vision.secondary as ScannerOptions).kind))
        assertTrue(scanner.primary is EventBuilder)
        assertEquals(1 to 1, ScannerInit.setUps to VisionInit.setUps)
    }
}
