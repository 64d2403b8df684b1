/*
 * Declares the two-value call that a remote client makes, and the key that tells listener
 * registrations apart.
 */
package api

/**
 * A call that a remote client makes with two values, such as a client and the task it completes.
 */
interface RemoteCall {
    fun accept(value: Any?, value2: Any?)
}

/**
 * Identifies a listener registration: the listener and its type. The type and the listener's
 * identity hash make the registration's tag.
 */
data class ListenerKey(val listener: Any?, val type: String)
