// Stand-in for the embedding engine that owns the binary messenger, a host that can't be had here.
// It routes messages in process: what this side sends goes to the handler that the other side
// registered for the channel, and what the other side sends goes to this side's handler. A
// channel with no handler answers null.
package host

import messaging.Messenger

class HostMessenger : Messenger {
    private val handlers = HashMap<String, (Any?, (Any?) -> Unit) -> Unit>()
    private val otherSideHandlers = HashMap<String, (Any?, (Any?) -> Unit) -> Unit>()

    override fun send(channel: String, message: Any?, reply: ((Any?) -> Unit)?) {
        deliver(otherSideHandlers[channel], message, reply ?: {})
    }

    override fun setMessageHandler(channel: String, handler: ((Any?, (Any?) -> Unit) -> Unit)?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** The other side sends a message to this side's handler for the channel. */
    fun sendFromOtherSide(channel: String, message: Any?, reply: (Any?) -> Unit = {}) {
        deliver(handlers[channel], message, reply)
    }

    /** The other side handles this side's messages on the channel. */
    fun setOtherSideHandler(channel: String, handler: (Any?, (Any?) -> Unit) -> Unit) {
        otherSideHandlers[channel] = handler
    }

    private fun deliver(handler: ((Any?, (Any?) -> Unit) -> Unit)?, message: Any?, reply: (Any?) -> Unit) {
        // The handler runs at once on the calling thread, unlike the Flutter engine, which passes
        // messages to and from Dart asynchronously.
        if (handler == null) reply(null) else handler(message, reply)
    }
}
