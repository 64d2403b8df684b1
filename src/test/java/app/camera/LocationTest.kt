/*
 * Checks CaptureHelper's accept step, which registers a listener with a LocationClient and
 * completes a TaskSource, against a LocationServiceHost that records every registration sent to
 * it. The transaction code depends on the client's features: "location_updates_with_callback" with
 * a nonzero version gives 88, which also carries the previous transport, and otherwise the code is
 * 59. Registrations for the same ListenerKey share one transport binder, which is kept in
 * client.listeners.
 */
package app.camera

import api.ListenerKey
import com.google.android.gms.location.LocationRequest
import core.ListenerHolder
import features.Feature
import host.LocationServiceHost
import listeners.ListenerHandle
import location.LocationClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tasks.TaskSource

/** Listener registration with the location service. */
@RunWith(RobolectricTestRunner::class)
class LocationTest {
    private val listener = Any()
    private val key = ListenerKey(listener, "type")
    /**
     * Priority 100 must come through unchanged to the recorded registration.
     */
    private val request = LocationRequest().apply { priority = 100 }

    /**
     * The returned TaskSource is done once the host has answered status 0 through the callback.
     */
    private fun accept(client: LocationClient, holder: ListenerHolder) =
        TaskSource().also { CaptureHelper(0, holder, request).accept(client, it) }

    @Test
    fun updatesReuseTheTransportOfTheKey() {
        val host = LocationServiceHost()
        val client = LocationClient(host, null)
        val first = ListenerHandle(listener, key)
        val holder = ListenerHolder(first)
        assertTrue(accept(client, holder).isDone)
        val transport = client.listeners[key]!!
        val second = ListenerHandle(listener, key)
        assertTrue(accept(client, ListenerHolder(second)).isDone)
        assertSame(transport, client.listeners[key])
        // The holder of the first registration now points at the second handle, and the first
        // handle's listener and key have both been cleared.
        assertSame(second, holder.listener)
        assertNull(first.listener ?: first.key)
        // The tag is the key's type, then "@", then the listener's identity hash code.
        val tag = "type@" + System.identityHashCode(listener)
        // The client was given no features, so both registrations use transaction 59.
        assertEquals(listOf(59, 59), host.registrations.map { it.code })
        assertEquals(listOf(tag, tag), host.registrations.map { it.tag })
        assertEquals(listOf(transport, transport), host.registrations.map { it.transport })
        assertEquals(100, host.registrations[0].priority)
    }

    @Test
    fun callbackFeatureRegistersWithThePreviousTransport() {
        val host = LocationServiceHost()
        val client = LocationClient(host, arrayOf(Feature("location_updates_with_callback", 1)))
        accept(client, ListenerHolder(ListenerHandle(listener, key)))
        val earlier = client.listeners[key]
        // The second registration for the key carries the earlier transport as its previous
        // binder.
        assertTrue(accept(client, ListenerHolder(ListenerHandle(listener, key))).isDone)
        val registration = host.registrations[1]
        assertEquals(88, registration.code)
        assertSame(earlier, registration.previous)
        assertSame(client.listeners[key], registration.transport)
        assertEquals(100, registration.priority)
        // Version 0 of the feature falls back to 59; the host is shared, so this is its third
        // registration.
        accept(LocationClient(host, arrayOf(Feature("location_updates_with_callback", 0))), ListenerHolder(ListenerHandle(listener, key)))
        assertEquals(59, host.registrations[2].code)
    }
}
