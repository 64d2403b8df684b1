/*
 * Persists pending events and their send contexts in SQLite. Work runs through inTransaction,
 * which hands a StoreFunction the writable database. Inside it, callers look up a context's row id
 * and read rows through tryWithCursor, which passes the cursor to a function such as TaskHandler
 * and then closes it. Events point to contexts by context_id, and metadata points to events by
 * event_id.
 */
package storage

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import base.EventBuilder
import encoding.Encoding
import transport.SendContext

/**
 * The SQLite store of pending events, in the app's "events.db". Its schema is made on first open:
 * transport_contexts, events (each in one context) and event_metadata (name and value per event).
 */
class EventStore(context: Context, val config: Config) : SQLiteOpenHelper(context, "events.db", null, 1) {

    class Config(val loadBatchSize: Int)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL, " +
                "priority INTEGER NOT NULL, extras TEXT)"
        )
        /**
         * inline defaults to 1 and code may be null; TaskHandler turns a NULL code into a null
         * event code.
         */
        db.execSQL(
            "CREATE TABLE events (_id INTEGER PRIMARY KEY, context_id INTEGER NOT NULL, " +
                "transport_name TEXT NOT NULL, timestamp_ms INTEGER NOT NULL, uptime_ms INTEGER NOT NULL, " +
                "payload_encoding TEXT, payload BLOB NOT NULL, code INTEGER, inline BOOLEAN NOT NULL DEFAULT 1)"
        )
        db.execSQL("CREATE TABLE event_metadata (_id INTEGER PRIMARY KEY, event_id INTEGER NOT NULL, name TEXT NOT NULL, value TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /**
     * Runs the function on the writable database inside one transaction, which is committed only
     * when the function returns.
     */
    fun inTransaction(function: StoreFunction): Any? {
        // Getting the writable database runs onCreate on the first open.
        val db = writableDatabase
        db.beginTransaction()
        try {
            val result = function.apply(db)
            // Marked successful only after apply returns; if apply throws, endTransaction rolls
            // the work back.
            db.setTransactionSuccessful()
            return result
        } finally {
            db.endTransaction()
        }
    }

    companion object {
        /**
         * Used for rows whose payload_encoding is NULL.
         */
        val DEFAULT_ENCODING = Encoding("proto")

        /**
         * The row id of the context with the same backend, priority and extras, or null.
         */
        fun getTransportContextId(db: SQLiteDatabase, context: SendContext): Long? {
            val extras = context.extras
            // SQL "extras = ?" never matches NULL, so null extras use "is null" and add no
            // argument. listOfNotNull then supplies exactly as many arguments as placeholders: two
            // for null extras, three otherwise.
            val cursor = db.query(
                "transport_contexts", arrayOf("_id"),
                "backend_name = ? and priority = ? and " + if (extras == null) "extras is null" else "extras = ?",
                listOfNotNull(context.backendName, context.priority.toString(), extras).toTypedArray(),
                null, null, null
            )
            // When several rows match, the first one read wins; use closes the cursor even if
            // reading throws.
            return cursor.use { if (it.moveToNext()) it.getLong(0) else null }
        }

        /**
         * Applies the function to the cursor and closes the cursor.
         */
        fun tryWithCursor(cursor: Cursor, function: StoreFunction): Any {
            cursor.use {
                return function.apply(it)
            }
        }
    }
}

/**
 * A function applied to a store value, such as a database or a cursor.
 */
interface StoreFunction {
    fun apply(value: Any?): Any
}

/**
 * A stored event: its row id, its context and the event.
 */
class EventRecord(val id: Long, val context: SendContext, val event: EventBuilder)

data class MetadataEntry(val key: String, val value: String)
