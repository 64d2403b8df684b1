/*
 * Turns metadata cursor rows into a map of sets keyed by event id.
 */
package cursors

import android.database.Cursor
import storage.MetadataEntry
import storage.StoreFunction

/**
 * Reads event_id, name and value rows and groups them by event id as sets of MetadataEntry.
 */
class MetadataReader(private val metadata: MutableMap<Any?, Any?>) : StoreFunction {

    /**
     * Reads from the cursor's current position to its end and adds to any sets already in the map,
     * then returns that same map. Columns are taken by position 0, 1 and 2.
     */
    override fun apply(value: Any?): Any {
        val cursor = value as Cursor
        while (cursor.moveToNext()) {
            @Suppress("UNCHECKED_CAST")
            val entries = metadata.getOrPut(cursor.getLong(0)) { HashSet<MetadataEntry>() } as MutableSet<MetadataEntry>
            entries.add(MetadataEntry(cursor.getString(1), cursor.getString(2)))
        }
        return metadata
    }
}
