/*
 * Holds a listener registration, and a Runnable that reports a failed typeface request.
 */
package listeners

import location.TypefaceCallback

/**
 * A listener and the key it is registered under. Both are cleared when another handle takes
 * the key over.
 */
class ListenerHandle(var listener: Any?, var key: Any?)

/**
 * Tells the callback that the typeface request failed, with the status as the reason.
 */
class FailureNotifier(private val callback: TypefaceCallback, private val status: Int) : Runnable {

    override fun run() {
        // The status is passed on unchanged as the reason.
        callback.onTypefaceRequestFailed(status)
    }
}
