/*
 * Binds the key event stream channel to a messenger under a fixed name, with stream kind 0.
 */
package keychannel

import messaging.Messenger
import messaging.StreamChannel

/**
 * The key event channel: messages sent on it go to the other side, which replies whether it
 * handled the key.
 */
class KeyEventChannel(messenger: Messenger) {
    val channel = StreamChannel(messenger, "app/keyevent", 0)
}
