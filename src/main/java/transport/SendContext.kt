package transport

/**
 * Where events are sent: the backend's name, the priority and the optional extras.
 */
class SendContext(val backendName: String, val priority: Int, val extras: String?)
