/*
 * Checks CaptureHelper in several storage roles, each built through its own constructor. The roles
 * are string settings looked up by name with a shared fallback, a transport backend registry built
 * from instance factories, a backend factory found through manifest meta-data, pending events read
 * from an EventStore database, and font results passed to a callback through an executor.
 */
package app.camera

import android.content.ContentValues
import android.content.Context
import android.graphics.Typeface
import android.os.Handler
import android.os.HandlerThread
import backends.TransportBackends
import base.StoreHolder
import com.google.android.datatransport.cct.CctBackendFactory
import core.ChannelBridge
import executors.HandlerExecutor
import fonts.TypefaceResult
import location.TypefaceCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import providers.InstanceFactory
import storage.EventRecord
import storage.EventStore
import transport.SendContext

/** Settings, transport backends, pending events and font results. */
@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun perNameSettingWinsThenSharedThenNull() {
        // The shared file holds a and b; the per-name file, named as the shared file plus ":n",
        // holds only a. commit writes at once, so the helper sees both files.
        context.getSharedPreferences("FlutterSecureStorageConfiguration", 0).edit()
            .putString("a", "shared").putString("b", "shared").commit()
        context.getSharedPreferences("FlutterSecureStorageConfiguration:n", 0).edit().putString("a", "own").commit()
        val helper = CaptureHelper(context, "n")
        // The per-name value wins over the shared one.
        assertEquals("own", helper.getStringPref("a"))
        // b is missing from the per-name file, so the shared value is used.
        assertEquals("shared", helper.getStringPref("b"))
        // c is missing from both files, which gives null rather than a default.
        assertNull(helper.getStringPref("c"))
    }

    @Test
    fun backendRegistryIsBuiltFromContextAndBridge() {
        val bridge = ChannelBridge()
        // get builds the registry from what the two factories hold and keeps the very same context
        // and bridge objects.
        val backends = CaptureHelper(0, InstanceFactory(context), InstanceFactory(bridge)).get() as TransportBackends
        assertSame(context, backends.context)
        assertSame(bridge, backends.bridge)
    }

    @Test
    fun backendFactoryComesFromManifestMetaDataOnce() {
        val helper = CaptureHelper(context, 0)
        // The "cct" name resolves to the class named in the manifest meta-data.
        assertTrue(helper.getBackendFactory("cct") is CctBackendFactory)
        // A name with no entry gives null.
        assertNull(helper.getBackendFactory("other"))
        // secondary holds the map of names to class names that was read.
        assertEquals(mapOf("cct" to CctBackendFactory::class.java.name), helper.secondary)
    }

    @Test
    fun pendingEventsOfOneContextWithTheirMetadata() {
        val store = EventStore(context, EventStore.Config(2))
        val db = store.writableDatabase
        // Byte arrays are stored as blobs; every other value is stored as its string form, or as
        // null.
        fun insert(table: String, vararg values: Pair<String, Any?>) = db.insert(table, null, ContentValues().apply {
            for ((key, value) in values) if (value is ByteArray) put(key, value) else put(key, value?.toString())
        })
        // Two contexts for "cct" differ only in priority, and SendContext("cct", 2, null) must
        // match only the second.
        val other = insert("transport_contexts", "backend_name" to "cct", "priority" to 1)
        val own = insert("transport_contexts", "backend_name" to "cct", "priority" to 2)
        // Events alternate contexts by index: events 0, 2 and 3 are in the matching context and
        // event 1 is in the other one. Each event has payload byte i and transport name "t"
        // followed by i.
        val ids = listOf(own, other, own, own).mapIndexed { i, contextId ->
            insert("events", "context_id" to contextId, "transport_name" to "t$i", "timestamp_ms" to i, "uptime_ms" to i,
                "payload" to byteArrayOf(i.toByte()), "inline" to 1)
        }
        insert("event_metadata", "event_id" to ids[0], "name" to "k", "value" to "v0")
        insert("event_metadata", "event_id" to ids[2], "name" to "k", "value" to "v2")
        // This row belongs to the other context's event, so it must not appear in the metadata of
        // any result.
        insert("event_metadata", "event_id" to ids[1], "name" to "k", "value" to "other")

        val events = CaptureHelper(0, StoreHolder(store), SendContext("cct", 2, null)).queryPendingEvents() as List<*>
        // Of the three events in the matching context, only ids[0] and ids[2] come back, in that
        // order.
        assertEquals(listOf(ids[0], ids[2]), events.map { (it as EventRecord).id })
        assertEquals(listOf(mapOf("k" to "v0"), mapOf("k" to "v2")), events.map { (it as EventRecord).event.metadata })
        assertEquals("t2", (events[1] as EventRecord).event.transportName)
        // No encoding column was set, so the default encoding is expected.
        assertEquals(EventStore.DEFAULT_ENCODING, (events[1] as EventRecord).event.encoding)
        // No context has priority 3, which gives an empty list rather than null.
        assertEquals(emptyList<Any>(), CaptureHelper(0, StoreHolder(store), SendContext("cct", 3, null)).queryPendingEvents())
    }

    @Test
    fun fontResultIsDeliveredOnTheExecutorThread() {
        val thread = HandlerThread("fonts").apply { start() }
        val told = ArrayList<Any?>()
        val callback = object : TypefaceCallback {
            override fun onTypefaceRetrieved(typeface: Typeface?) {
                told.add(Thread.currentThread() to typeface)
            }

            override fun onTypefaceRequestFailed(reason: Int) {
                told.add(reason)
            }
        }
        // Results go through the executor, so the callback runs on the HandlerThread and only once
        // that thread's looper is idled.
        val helper = CaptureHelper(0, callback, HandlerExecutor(Handler(thread.looper)))
        // A typeface with status 0 is passed to onTypefaceRetrieved.
        helper.onFontLoaded(TypefaceResult(Typeface.DEFAULT, 0))
        // A null typeface reports its status, 1, to onTypefaceRequestFailed.
        helper.onFontLoaded(TypefaceResult(null, 1))
        shadowOf(thread.looper).idle()
        assertEquals(listOf(thread to Typeface.DEFAULT, 1), told)
    }
}
