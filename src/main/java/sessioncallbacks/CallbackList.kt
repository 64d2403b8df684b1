package sessioncallbacks

/**
 * A mutable list of callbacks that callers add to.
 */
class CallbackList(val callbacks: MutableList<Any?>)
