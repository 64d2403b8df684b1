/*
 * Turns store query rows into EventRecords and records a one-time vision set-up. TaskHandler is
 * passed as the StoreFunction to tryWithCursor. It reads each row by column position and returns
 * the same list it was given, now filled.
 */
package vision

import android.database.Cursor
import base.EventBuilder
import encoding.Encoding
import storage.EventRecord
import storage.EventStore
import storage.StoreFunction
import transport.SendContext

/**
 * Reads store rows into the list. Kind 3 reads event rows (_id, transport_name, timestamp_ms,
 * uptime_ms, payload_encoding, payload, code, inline) as EventRecords of the context; a null
 * encoding is the store's default.
 */
class TaskHandler(val store: EventStore, val list: MutableList<Any?>, val context: SendContext, val kind: Int) :
    StoreFunction {

    override fun apply(value: Any?): Any {
        when (kind) {
            3 -> {
                val cursor = value as Cursor
                // Columns are read by index, so the query must select them in the order that the
                // class comment lists.
                while (cursor.moveToNext()) {
                    // NULL columns are checked first, so a NULL code stays null and a NULL
                    // encoding becomes DEFAULT_ENCODING.
                    val event = EventBuilder(
                        cursor.getString(1),
                        cursor.getLong(2),
                        cursor.getLong(3),
                        if (cursor.isNull(4)) EventStore.DEFAULT_ENCODING else Encoding(cursor.getString(4)),
                        cursor.getBlob(5),
                        if (cursor.isNull(6)) null else cursor.getInt(6)
                    )
                    list.add(EventRecord(cursor.getLong(0), context, event))
                }
            }
        }
        // Other kinds leave the list unchanged and return it.
        return list
    }
}

/**
 * The vision client's set-up, done once however many clients ensure it.
 */
object VisionInit {
    var setUps = 0

    @Synchronized
    fun ensure() {
        if (setUps == 0) {
            setUps++
        }
    }
}
