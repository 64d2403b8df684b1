/*
 * Thin logging layer over android.util.Log, with a debug check per tag.
 */
package logging

import android.util.Log

/**
 * Writes through android.util.Log. Debug messages are written only when the tag is loggable at
 * DEBUG.
 */
object Logger {
    fun isDebugEnabled(tag: String) = Log.isLoggable(tag, Log.DEBUG)

    fun debug(tag: String, message: String) {
        if (isDebugEnabled(tag)) {
            Log.d(tag, message)
        }
    }

    fun warn(tag: String, message: String, error: Throwable?) {
        // Unlike debug, there is no loggable check here, and error may be null.
        Log.w(tag, message, error)
    }
}
