/*
 * Wraps a callback notification as a Runnable so that any executor can run it later.
 */
package callbacks

import android.graphics.Typeface
import location.TypefaceCallback

/**
 * Tells a callback of a value when run. Kind 7 hands a retrieved typeface to a TypefaceCallback.
 */
class CallbackTask(val kind: Int, val callback: Any?, val value: Any?) : Runnable {

    override fun run() {
        when (kind) {
            // Other kinds do nothing. A callback that is not a TypefaceCallback throws
            // ClassCastException.
            7 -> (callback as TypefaceCallback).onTypefaceRetrieved(value as Typeface?)
        }
    }
}
