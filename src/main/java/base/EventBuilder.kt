/*
 * Builds an event by copying: changes go to a copy from toBuilder, and that copy owns its metadata
 * map.
 */
package base

import encoding.Encoding
import storage.EventStore

/**
 * An event and its builder in one: toBuilder() gives a copy to change, addMetadata adds an entry,
 * and build() gives the finished event. Metadata keeps insertion order.
 */
data class EventBuilder(
    val transportName: String? = null,
    val timestampMs: Long = 0,
    val uptimeMs: Long = 0,
    val encoding: Encoding = EventStore.DEFAULT_ENCODING,
    val payload: ByteArray? = null,
    val code: Int? = null,
    val metadata: MutableMap<String, String> = LinkedHashMap()
) {
    /**
     * A plain copy would share the metadata map, so a fresh LinkedHashMap keeps the copy's entries
     * separate and in order. The payload array is still shared.
     */
    fun toBuilder() = copy(metadata = LinkedHashMap(metadata))

    fun addMetadata(key: String, value: String): EventBuilder {
        // A repeated key replaces the value and keeps the key's first position.
        metadata[key] = value
        return this
    }

    fun build() = toBuilder()
}

/**
 * Holds the event store.
 */
class StoreHolder(val store: EventStore)
