/*
 * handle dispatches on the kind fixed at construction; for kind 25 a wrongly typed target or value
 * throws ClassCastException.
 */
package plugin

import camerainternal.ResponseCallback

/**
 * Takes a decoded reply. Kind 25 answers a ResponseCallback with whether the key was handled.
 */
class ReplyHandler(val target: Any?, val kind: Int) {

    fun handle(value: Any?) {
        when (kind) {
            25 -> (target as ResponseCallback).respond(value as Boolean)
        }
    }
}
