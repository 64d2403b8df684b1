/*
 * Sends messages by channel name. Also provides a stream channel that turns listen and cancel
 * messages into listener calls and sends events back on the same channel.
 */
package messaging

/**
 * Sends messages to the other side by channel name, and takes the other side's messages through
 * the handler set for a channel. A reply of null means that no one answered.
 */
interface Messenger {
    fun send(channel: String, message: Any?, reply: ((Any?) -> Unit)?)

    fun setMessageHandler(channel: String, handler: ((Any?, (Any?) -> Unit) -> Unit)?)
}

/**
 * A named channel over a messenger. Kind 0 carries an event stream: the other side's
 * {"method": "listen", "arguments": ..} gives the listener a sink, {"method": "cancel"} ends it.
 */
class StreamChannel(val messenger: Messenger, val name: String, val kind: Int) {

    fun send(message: Any?, reply: ((Any?) -> Unit)?) {
        messenger.send(name, message, reply)
    }

    /**
     * Only kind 0 installs a handler, so for any other kind the listener is never called.
     */
    fun setStreamHandler(listener: StreamListener) {
        when (kind) {
            0 -> messenger.setMessageHandler(name) { message, reply ->
                val call = message as Map<*, *>
                // Each listen call hands out a new sink over this channel. Unknown methods are
                // ignored.
                when (call["method"]) {
                    "listen" -> listener.setHandler(call["arguments"], StreamSink(this))
                    "cancel" -> listener.onCancel()
                }
                // Every handled message gets a null reply, unknown methods included.
                reply(null)
            }
        }
    }
}

/**
 * Given a sink when the other side listens, and told when it cancels.
 */
interface StreamListener {
    fun setHandler(arguments: Any?, sink: StreamSink)

    fun onCancel()
}

/**
 * Sends each event back over the channel it belongs to.
 */
class StreamSink(private val channel: StreamChannel) {
    fun success(event: Any?) {
        // There is no reply callback, so any answer to the event is dropped.
        channel.send(event, null)
    }
}
