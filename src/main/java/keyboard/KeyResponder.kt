/*
 * Declares the handler that decides key events and reports its answer through a callback.
 */
package keyboard

import android.view.KeyEvent
import camerainternal.ResponseCallback

/**
 * Answers each key event through its callback: whether the event was handled.
 */
interface KeyResponder {
    fun onKeyEvent(event: KeyEvent, callback: ResponseCallback)
}
